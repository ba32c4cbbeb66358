// Stand-in for JxBrowser: the page is loaded and its document can be read.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.navigation.Navigation;

public record LoadFinished(Navigation navigation) implements NavigationEvent {
}
