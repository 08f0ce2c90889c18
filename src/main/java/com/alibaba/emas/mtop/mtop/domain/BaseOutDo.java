/*
 * Abstract base for response data objects, holding the api name, version v and ret array with
 * getters and setters, while subclasses supply the payload through getData.
 */
package com.alibaba.emas.mtop.mtop.domain;

import java.util.Arrays;

/**
 * 输出基础信息
 */
public abstract class BaseOutDo implements IMTOPDataObject {

    public String            api;

    public String            v;

    public String[]          ret;

    public String getApi() {
        return api;
    }

    public abstract Object getData();

    public String[] getRet() {
        return ret;
    }

    public String getV() {
        return v;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public void setRet(String[] ret) {
        this.ret = ret;
    }

    public void setV(String v) {
        this.v = v;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each ret entry and renders a null array as "null"; getData is
        // left out of this output.
        return new StringBuilder(64).append("BaseOutDo [api=").append(api).append(", v=").append(v)
            .append(", ret=").append(Arrays.toString(ret)).append("]").toString();
    }
}
