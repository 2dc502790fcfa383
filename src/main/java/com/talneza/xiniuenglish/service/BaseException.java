package com.talneza.xiniuenglish.service;

/**
 * 请求无法继续时抛出（没有 session、重新登录失败等），由调用处按 Exception 捕获
 */
public class BaseException extends Exception {
}
