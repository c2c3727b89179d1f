package com.calvotro.jewel;

import android.content.Context;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.calvotro.jewel.data.ListDataRepository;
import com.calvotro.jewel.net.CloudNetController;
import com.calvotro.jewel.net.NetController;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: runs the paused main looper until a condition holds, since network answers arrive on other threads. */
public final class Ui {
    private Ui() {
    }

    /**
     * Resets the process-wide state that outlives a Robolectric test: the controllers keep the first test's
     * application, the event bus's main poster may wait on a message that the last looper dropped,
     * FileProvider caches the last test's data dir, and ListDataRepository keeps the first test's
     * application (whose stored user it would read: signed out there, so no favourites are fetched).
     */
    public static void resetProcessState(Context app) {
        NetController.getInstance(app).setContext(app);
        CloudNetController.getInstance(app).setContext(app);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ReflectionHelpers.setStaticField(ListDataRepository.class, "INSTANCE", null);
    }

    public static void waitUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
