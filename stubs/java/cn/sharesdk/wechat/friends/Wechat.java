// Stand-in for ShareSDK (cn.sharesdk), a sign-in and share service that is not rebuilt here.
package cn.sharesdk.wechat.friends;

/** The platform's name, for ShareSDK.getPlatform. */
public class Wechat {
    public static final String NAME = "Wechat";
}
