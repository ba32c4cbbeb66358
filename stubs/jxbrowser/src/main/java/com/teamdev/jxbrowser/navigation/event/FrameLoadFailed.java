// Stand-in for JxBrowser: a load got no HTTP response at all (refused, unknown host, timeout, bad URL).
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.net.NetError;

public record FrameLoadFailed(Navigation navigation, String url, NetError error) implements NavigationEvent {
}
