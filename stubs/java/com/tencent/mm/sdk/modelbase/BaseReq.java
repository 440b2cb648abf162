package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK: a request from WeChat (the stand-in never delivers one).
 */
public abstract class BaseReq {
}
