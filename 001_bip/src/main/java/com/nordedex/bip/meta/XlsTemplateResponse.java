/*
 * Pairs a template's input stream with its file name; nothing here closes the stream, so the
 * receiver must.
 */
package com.nordedex.bip.meta;

import java.io.InputStream;

public class XlsTemplateResponse {

  private final InputStream inputStream;
  private final String fileName;

  public InputStream getInputStream() {
    return inputStream;
  }

  public String getFileName() {
    return fileName;
  }

  public XlsTemplateResponse(final InputStream inputStream, final String fileName) {
    this.inputStream = inputStream;
    this.fileName = fileName;
  }
}
