/*
 * Pairs an input stream with a file name, both fixed at construction.
 */
package com.nordedex.bip.meta;

import java.io.InputStream;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class XlsTemplateResponse {
    private final InputStream inputStream;
    private final String fileName;
}
