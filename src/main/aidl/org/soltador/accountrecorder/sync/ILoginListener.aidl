package org.soltador.accountrecorder.sync;

// 登录结果回调(同步源插件登录完成后调用)
interface ILoginListener {
    void onLoginSuccess();

    void onLoginFailure(String reason);
}
