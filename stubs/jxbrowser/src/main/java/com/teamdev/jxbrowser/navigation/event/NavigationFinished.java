// Stand-in for JxBrowser: a response has arrived and its URL is now the browser's URL. isErrorPage is true
// (with the error) when the page body could not be read; error is null otherwise.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.net.NetError;

public record NavigationFinished(Navigation navigation, String url, boolean isErrorPage, NetError error)
        implements NavigationEvent {
}
