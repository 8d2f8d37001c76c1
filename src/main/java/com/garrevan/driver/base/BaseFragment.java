package com.garrevan.driver.base;

import android.support.v4.app.Fragment;

/**
 * 项目基础Fragment.
 */
public class BaseFragment extends Fragment {
}
