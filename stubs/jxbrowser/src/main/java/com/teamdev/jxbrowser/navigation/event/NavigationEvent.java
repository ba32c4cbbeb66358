// Stand-in for JxBrowser: an event of a browser's navigation.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.navigation.Navigation;

public interface NavigationEvent {
    Navigation navigation();
}
