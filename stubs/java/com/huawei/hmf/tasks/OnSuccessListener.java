/* Stand-in for the HMS SDK (not served by any registry here): only the members the billing code calls. */
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
