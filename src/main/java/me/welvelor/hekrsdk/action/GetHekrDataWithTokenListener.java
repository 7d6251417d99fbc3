package me.welvelor.hekrsdk.action;

import me.welvelor.hekrsdk.bean.JWTBean;

/**
 * Callers must implement the token, success and failure callbacks. Progress reporting is optional
 * and does nothing by default.
 */
public abstract class GetHekrDataWithTokenListener {
    /**
     * 获取Token
     *
     * @param jwtBean
     */
    public abstract void getToken(JWTBean jwtBean);

    /**
     * 获取数据成功
     *
     * @param object
     */
    public abstract void getDataSuccess(Object object);

    /**
     * 获取数据失败
     *
     * @param code
     */
    public abstract void getDataFail(int code);

    /**
     * 获取数据进度
     *
     * @param bytesWritten
     * @param totalSize
     */
    public void  getDataProgress(long bytesWritten, long totalSize){};
}
