package com.soldavan.cardsdk.impl;

import com.soldavan.cardsdk.MyException;
import com.soldavan.cardsdk.XLResponseHandlerInterface;

/**
 * 接触式/非接触式-CPU/M1/OBU接口定义
 */
public interface ICardCommTech {

    // tag id
    public int getTechTagID();
        
    /**
     * Sends a command APDU and returns the card response. Implementations may return null or an
     * error code array instead.
     */
    public byte[] transceive(byte[] cmd);

    /**
     * 打开通道
     */
    public int open();

    /**
     * 关闭通道
     */
    public void close();

    /**
     * 搜寻附近卡片
     * @param timeout 超时时间
     */
    public int seekCard(int timeout, XLResponseHandlerInterface xlResponseHandler);
    
    /**
     * Stops the card detection started by seekCard with a handler.
     */
    public int stopSeekCard();

    /**
     * Card search without a handler or timeout.
     */
    public int seekCard();

    /**
     * 连接卡片
     */
    public int connect() throws MyException;

    /**
     * 断开连接
     */
    public void disconnect();

    /**
     * 获取连接状态，true已连接，否则false
     */
    public boolean isConnected();

    /**
     * 设置超时时间
     */
    public void setTimeOut(int millsecons);

    /**
     * 返回当前 卡类型提示
     */
    public String putCardTips();

    /**
     * 返回当前检测不到卡片的提示
     */
    public String reputCardTips();

    /**
     * 获取设备ID
     * @return
     */
    public String getDevId();
    
    /* 加解密相关接口 */
    
    /**
     * 加密数据
     * @param encryptMode 加密模式
     * @param data 待加密数据
     */
    public String enCryptData(byte encryptMode, String data) throws MyException;
    
    /**
     * 解密数据
     * @param decryptMode 解密模式
     * @param data 待解密数据
     */
    public String deCryptData(byte decryptMode, String data) throws MyException;
    
    /**
     * 设置金溢设备认证密钥
     * @param key 密钥
     */
    public int setDevVerKey(String key);
}
