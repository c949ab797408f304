package com.norvelia.edushi.widget.components;

import android.webkit.WebChromeClient;

/**
 * 各网页页面共用的WebChromeClient
 */
public class ExtraWebChromeClient extends WebChromeClient {
}
