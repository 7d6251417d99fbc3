// Stand-in for the Weibo SDK WeiboMultiMessage: a post made of text, an image and a media object.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
    public BaseMediaObject mediaObject;
}
