// Stand-in for ShareSDK (cn.sharesdk), a sign-in and share service that is not rebuilt here.
package cn.sharesdk.sina.weibo;

/** The platform's name, for ShareSDK.getPlatform. */
public class SinaWeibo {
    public static final String NAME = "SinaWeibo";
}
