// Stand-in for JxBrowser: why a load got no usable response.
package com.teamdev.jxbrowser.net;

public enum NetError {
    CONNECTION_REFUSED,
    NAME_NOT_RESOLVED,
    TIMED_OUT,
    INVALID_URL,
    FAILED
}
