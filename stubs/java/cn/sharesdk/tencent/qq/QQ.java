// Stand-in for ShareSDK (cn.sharesdk), a sign-in and share service that is not rebuilt here.
package cn.sharesdk.tencent.qq;

/** The platform's name, for ShareSDK.getPlatform. */
public class QQ {
    public static final String NAME = "QQ";
}
