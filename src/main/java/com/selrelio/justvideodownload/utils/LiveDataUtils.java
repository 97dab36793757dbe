package com.selrelio.justvideodownload.utils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

public class LiveDataUtils {
    public static <T> void observeOnce(LiveData<T> liveData, final Observer<T> observer) {
        // The wrapper passes itself to liveData.m before forwarding each value to observer.
        liveData.i(new Observer<T>() {
            @Override
            public void onChanged(T t) {
                liveData.m(this);
                observer.onChanged(t);
            }
        });
    }
}
