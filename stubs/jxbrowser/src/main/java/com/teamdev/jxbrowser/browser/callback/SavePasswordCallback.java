// Stand-in for JxBrowser: asked whether to save a password that was typed into a page.
package com.teamdev.jxbrowser.browser.callback;

public interface SavePasswordCallback {

    void on(Params params, Action tell);

    interface Params {
    }

    interface Action {
        void neverSave();
    }
}
