package com.selnolia.workflow.utils;

public class RequestCodeConstants {
    public static final int FILE_OPEN_REQUEST_CODE = 1001;
}
