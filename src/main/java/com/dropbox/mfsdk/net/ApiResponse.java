package com.dropbox.mfsdk.net;

/**
 * The account server's answer: {"messageCode":..., "message":..., "data":...}
 */
public class ApiResponse<T> {
    public int messageCode;
    public String message;
    public T data;
}
