/*
 * Runs CSCloudNetController through the DemoCloudNetController caller against the server in
 * calvotro.server: an unfinished Alipay order, pro state settled by mark_paid and refresh-user,
 * avatar, cover and device uploads, and sign-out. Results are read from the controller's recorded
 * hooks, from toasts, and straight from the server through http(), including its /_admin/state
 * dump. Asynchronous calls are awaited with Ui.waitUntil, each for up to 10000 ms. setUp points
 * the static CSCloudNetController.mContext at the Robolectric application before any controller is
 * built.
 */
package com.calvotro.clover_cloud;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.calvotro.clover_cloud.models.user_entities.CSMarkPaidEntity;
import com.calvotro.clover_cloud.net.CSCloudNetController;
import com.calvotro.clover_cloud.net.CSHeaderInterceptor;
import com.calvotro.clover_cloud.presenter.CSCloudPresenter;
import com.calvotro.jewel.Ui;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Payment, pro state and the account calls of CSCloudNetController, from a caller's subclass. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudCallsTest {
    private Context context;

    /**
     * Test-only stand-in for a user host that has verified a purchase: while paidAnswer is set, a
     * mark_paid answer is replaced by a paid one. Nothing outside the tests can make anything paid.
     */
    static class PaidAnswerController extends DemoCloudNetController {
        /**
         * Static and volatile because the test thread sets it while OkHttp threads read it in
         * intercept.
         */
        static volatile boolean paidAnswer;
        /**
         * Counts every mark_paid answer, paid or not, so a test can tell the call returned even
         * when it changes nothing.
         */
        static final AtomicInteger markPaidAnswers = new AtomicInteger();

        @Override
        protected Interceptor getInterceptor() {
            // Extends the library's header interceptor so the normal headers are still added;
            // super.intercept performs the real request.
            return new CSHeaderInterceptor(getContext(), getIcAppVersion(), this) {
                @Override
                public Response intercept(Chain chain) throws java.io.IOException {
                    Response response = super.intercept(chain);
                    // Only responses whose path ends in mark_paid are counted or rewritten.
                    if (!chain.request().url().encodedPath().endsWith("/mark_paid")) return response;
                    markPaidAnswers.incrementAndGet();
                    if (!paidAnswer) return response;
                    // The rewritten body reports success with a count of 1 for the controller's
                    // current product key, for example 1 under the key pro.
                    String paid = "{\"success\":true,\"products_info\":{\"" + productKey + "\":1}}";
                    return response.newBuilder().body(ResponseBody.create(MediaType.parse("application/json"), paid)).build();
                }
            };
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Controllers read their context from this static field, so it is set before each test
        // builds one.
        CSCloudNetController.mContext = context;
    }

    /**
     * Sends a raw GET that bypasses the library and returns the status code as a string together
     * with the body.
     */
    private static String[] http(String path, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(DemoCloudNetController.SERVER + path).openConnection();
        if (token != null) connection.setRequestProperty(CSHeaderInterceptor.HEADER_AUTH_TOKEN, token);
        int code = connection.getResponseCode();
        // For a status of 400 or more, HttpURLConnection gives the body only through the error
        // stream, which may be null; null yields an empty body.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The \A delimiter makes next() return the whole stream as a single token.
        String body = in == null ? "" : new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        return new String[]{String.valueOf(code), body};
    }

    @Test
    public void unpaidAlipayOrderEndsCancelledAndStaysUnpaidOnTheSignHost() throws Exception {
        DemoCloudNetController net = DemoCloudNetController.create(context);
        net.signUp();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // nanoTime keeps the product name unique, so this order can be found among orders left by
        // other tests.
        String product = "pro" + System.nanoTime();
        net.requestAlipay(activity, product, "com.calvotro.demo");
        String cancelled = activity.getString(R.string.cs_pay_cancelled);
        // The Robolectric activity cannot complete a payment, so the flow ends in the cancelled
        // toast.
        Ui.waitUntil(() -> cancelled.equals(ShadowToast.getTextOfLatestToast()), 10000);

        // Finds the order with this product in the server's state and checks it is still unpaid;
        // orderId stays null if no order matches.
        JSONArray orders = new JSONObject(http("/_admin/state", null)[1]).getJSONArray("orders");
        String orderId = null;
        for (int i = 0; i < orders.length(); i++) {
            if (product.equals(orders.getJSONObject(i).getString("product"))) {
                orderId = orders.getJSONObject(i).getString("id");
                assertEquals("unpaid", orders.getJSONObject(i).getString("status"));
            }
        }
        AtomicReference<CSMarkPaidEntity> answer = new AtomicReference<>();
        // Asking the sign host to confirm the unpaid order still returns a parsed answer with
        // success false and a count of 0 for the product.
        net.requestAlipaySuccess(orderId, "com.calvotro.demo", "", new Callback<CSMarkPaidEntity>() {
            @Override
            public void onResponse(Call<CSMarkPaidEntity> call, retrofit2.Response<CSMarkPaidEntity> response) {
                answer.set(response.body());
            }

            @Override
            public void onFailure(Call<CSMarkPaidEntity> call, Throwable t) {
            }
        });
        Ui.waitUntil(() -> answer.get() != null, 10000);
        assertFalse(answer.get().isSuccess());
        assertEquals(Integer.valueOf(0), answer.get().getProducts_info().get(product));
    }

    @Test
    public void markPaidAndRefreshUserSettleProFromProductsInfo() throws Exception {
        PaidAnswerController net = new PaidAnswerController();
        net.signUp();
        // The statics are shared by all tests, so they are reset before use.
        PaidAnswerController.paidAnswer = false;
        PaidAnswerController.markPaidAnswers.set(0);
        net.markPaid("order-1", "pro", "token-1");
        Ui.waitUntil(() -> PaidAnswerController.markPaidAnswers.get() == 1, 10000);
        // After the unpaid answer arrives, a short sleep and a looper idle let any settlement
        // posted to the main thread run; the list stays empty.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertEquals(Collections.emptyList(), net.proSettled);

        PaidAnswerController.paidAnswer = true;
        net.markPaid("order-2", "pro", "token-2");
        // The rewritten paid answer leads to onProSettled(true).
        Ui.waitUntil(() -> net.proSettled.size() == 1, 10000);
        PaidAnswerController.paidAnswer = false;
        // With rewriting off, the refreshed user's real products_info is unpaid, so proSettled
        // becomes [true, false].
        net.refreshUser();
        Ui.waitUntil(() -> net.proSettled.size() == 2, 10000);
        assertEquals(Arrays.asList(true, false), net.proSettled);
    }

    @Test
    public void avatarCoverAndDeviceGoUpAndSignOutRevokesTheToken() throws Exception {
        DemoCloudNetController net = DemoCloudNetController.create(context);
        String name = net.signUp();
        Bitmap picture = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.MAGENTA);
        net.updateAvatar(picture);
        // net.user is set by onRefreshUserFinished; a non-empty avatar shows that the upload
        // reached the refreshed profile.
        Ui.waitUntil(() -> net.user != null && !net.user.getAvatar().isEmpty(), 10000);
        net.updateCover(picture);
        Ui.waitUntil(() -> !net.user.getCover().isEmpty(), 10000);

        // Changing the device uuid and polling the admin state shows that the put reached the
        // server for this user.
        net.deviceUuid = "demo-tablet";
        net.putDevicesInfo();
        Ui.waitUntil(() -> {
            try {
                // (?s) lets . cross line breaks; [^}]* keeps the username and device id inside one
                // JSON object.
                return http("/_admin/state", null)[1].matches("(?s).*\"username\":\"" + name + "\",[^}]*\"demo-tablet\".*");
            } catch (Exception e) {
                return false;
            }
        }, 10000);

        String token = CSCloudPresenter.getCachedUserToken(context);
        // The token is valid before sign-out.
        assertEquals("200", http("/api/users/me", token)[0]);
        net.signOutWithToken(token);
        // Local sign-in is cleared at once, while the server-side revocation is polled until
        // /api/users/me answers 401.
        assertFalse(CSCloudPresenter.isUserSigned(context));
        Ui.waitUntil(() -> {
            try {
                return "401".equals(http("/api/users/me", token)[0]);
            } catch (Exception e) {
                return false;
            }
        }, 10000);
    }
}
