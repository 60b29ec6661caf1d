/*
 * Stand-in for ARouter's IProvider: a service found by its route path; init runs once, on first use.
 */
package com.alibaba.android.arouter.facade.template;

import android.content.Context;

public interface IProvider {
    void init(Context context);
}
