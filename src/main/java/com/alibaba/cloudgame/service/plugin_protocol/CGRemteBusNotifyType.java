package com.alibaba.cloudgame.service.plugin_protocol;

/**
 * 远端通知消息类别
 */
public enum  CGRemteBusNotifyType {
    //吊起摄像头
    TYPE_OPEN_CAMERA,
    //上传单张照片
    TYPE_UPLOAD_SINGLE_PIC,
    //上传多张照片
    TYPE_UPLOAD_MULT_PIC,
    //保存照片
    TYPE_SAVE_PIC,
    //保存照片成功
    TYPE_SAVE_PIC_SUCCESS,
    //保存照片失败
    TYPE_SAVE_PIC_FAILED,
    //上传照片信息
    TYPE_UPLOAD_PIC_INFO,
    //上传照片成功
    TYPE_UPLOAD_PIC_SUCCESS,
    //上传照片失败
    TYPE_UPLOAD_PIC_FAILED,
    //打开系统设置
    TYPE_OPEN_SETTING,
   //打开系统麦克风
    TYPE_OPEN_MIC
}
