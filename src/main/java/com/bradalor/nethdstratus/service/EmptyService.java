package com.bradalor.nethdstratus.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Does nothing; started while the live view runs so the process is kept as a service process.
 */
public class EmptyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can't be bound; it is only started.
        return null;
    }
}
