package org.soltador.adutils;

/**
 * 广告/积分功能的回调接口, 由FunctionLimiter的构造和setListener接收.
 * 目前没有调用方使用任何回调, 因此不声明方法.
 */
public interface IAdListener {
}
