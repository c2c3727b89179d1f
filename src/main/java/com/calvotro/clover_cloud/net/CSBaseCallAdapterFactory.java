/*
 * Wraps every Retrofit method that returns Call<...> in a CSBaseCallbackCall, which looks at each
 * asynchronous response before the caller's callback sees it. When the body is a CSBaseUserEntity
 * carrying an alert, or the response has an error body and a Gson is set, it builds a
 * CSMessageUserState and hands it to the listener given to the factory. The caller's callback then
 * runs through a main-thread executor. Synchronous execute() and the other Call methods pass
 * straight to the wrapped call and skip these checks.
 */
package com.calvotro.clover_cloud.net;

import com.calvotro.clover_cloud.helpers.CSCloudThreadpoolHelper;
import com.calvotro.clover_cloud.models.CSErrorEntity;
import com.calvotro.clover_cloud.models.message.CSMessageUserState;
import com.calvotro.clover_cloud.models.user_entities.CSAlertEntity;
import com.calvotro.clover_cloud.models.user_entities.CSBaseUserEntity;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.Executor;

import okhttp3.Request;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class CSBaseCallAdapterFactory extends CallAdapter.Factory {

    private Gson mGson;
    private CSCloudNetController.OnMessageUserStateListener mOnMessageUserStateListener;

    public CSBaseCallAdapterFactory(Gson gson, CSCloudNetController.OnMessageUserStateListener onMessageUserStateListener) {
        mGson = gson;
        mOnMessageUserStateListener = onMessageUserStateListener;
    }

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        // Returning null tells Retrofit this factory does not handle the return type, so other
        // adapters get a chance at it.
        if (getRawType(returnType)!= Call.class) {
            return null;
        }
        // For Call<List<Foo>> this yields List<Foo>, the type the body converter parses. A raw
        // Call return type fails the ParameterizedType cast.
        final Type responseType = getParameterUpperBound(0, (ParameterizedType) returnType);
        return new CallAdapter<Object, Call<?>>() {
            @Override
            public Type responseType() {
                return responseType;
            }

            @Override
            public Call<Object> adapt(Call<Object> call) {
                // Each adapted call shares the factory's Gson and listener.
                return new CSBaseCallbackCall<>(call, mGson, mOnMessageUserStateListener);
            }
        };
    }

    /**
     * A Call decorator: the delegate does the network work, and this class adds listener
     * notifications and main-thread callback delivery around enqueue().
     */
    static final class CSBaseCallbackCall<T> implements Call<T> {
        final Executor callbackExecutor;
        final Call<T> delegate;
        final Gson mGson;
        private CSCloudNetController.OnMessageUserStateListener mOnMessageUserStateListener;

        CSBaseCallbackCall(Call<T> delegate, Gson gson, CSCloudNetController.OnMessageUserStateListener onMessageUserStateListener) {
            this.delegate = delegate;
            mGson = gson;
            mOnMessageUserStateListener = onMessageUserStateListener;
            // A new executor is made for each call, and both callback paths below post through it
            // rather than run on the thread the delegate's callback arrives on.
            callbackExecutor = new CSCloudThreadpoolHelper.MainThreadExecutor();
        }

        @Override
        public void cancel() {
            delegate.cancel();
        }

        @SuppressWarnings("unchecked")
        @Override
        public void enqueue(final Callback<T> callback) {
            // Listener notifications happen on the delegate's callback thread before the caller's
            // callback is posted, so the listener always hears of an alert or error first.
            delegate.enqueue(new Callback<T>() {
                @Override
                public void onResponse(Call<T> call, final Response<T> response) {
                    T body = response.body();
                    // instanceof is false for a null body, so error responses, whose body is null,
                    // skip the alert check.
                    if (body instanceof CSBaseUserEntity) {
                        CSAlertEntity alertEntity = ((CSBaseUserEntity) body).getAlert();
                        if (alertEntity != null) {
                            CSMessageUserState messageUserState = new CSMessageUserState();
                            // Only the alert's title is forwarded, as alert text.
                            messageUserState.setAlertText(alertEntity.getTitle());
                            mOnMessageUserStateListener.onReceived(messageUserState);
                        }
                    }
                    // With no Gson, error bodies are not reported to the listener, but the
                    // caller's callback still runs.
                    if (mGson != null){
                        if (response.errorBody() != null) {
                            CSErrorEntity errorEntity = null;
                            try {
                                // Read through a peek, so the caller's callback can still read the
                                // error body. Unparseable JSON leaves errorEntity null.
                                errorEntity = mGson.fromJson(response.errorBody().source().peek().readUtf8(), CSErrorEntity.class);
                            } catch (Exception e) {
                            }
                            // Messages are joined without a trailing newline, so errors "a" and
                            // "b" give "a\nb". With nothing parsed, the fail text is empty (kept as
                            // null, so no toast) and the listener is still notified.
                            StringBuilder s = new StringBuilder();
                            if (errorEntity != null && errorEntity.getErrors() != null && errorEntity.getErrors().size() > 0) {
                                for (int i = 0; i < errorEntity.getErrors().size(); ++i) {
                                    s.append(errorEntity.getErrors().get(i).getMessage());
                                    if (i < errorEntity.getErrors().size() - 1) {
                                        s.append("\n");
                                    }
                                }
                            }
                            // A fresh state object is used for each notification, so a response
                            // with both an alert and an error body triggers two separate listener
                            // calls.
                            CSMessageUserState messageUserState = new CSMessageUserState();
                            messageUserState.setFailText(s.toString());
                            mOnMessageUserStateListener.onReceived(messageUserState);
                        }
                    }
                    // Cancellation is checked again inside the posted task, so a call canceled
                    // after its response arrived but before this task runs still reaches the
                    // caller as onFailure.
                    callbackExecutor.execute(() -> {
                        if (delegate.isCanceled()) {
                            // A canceled call is reported as a failure with an IOException.
                            callback.onFailure(CSBaseCallbackCall.this, new IOException("Canceled"));
                        } else {
                            callback.onResponse(CSBaseCallbackCall.this, response);
                        }
                    });
                }

                @Override
                public void onFailure(Call<T> call, final Throwable t) {
                    // Transport failures bypass the listener entirely and go straight to the
                    // caller on the executor.
                    callbackExecutor.execute(() -> callback.onFailure(CSBaseCallbackCall.this, t));
                }
            });
        }

        @Override
        public boolean isExecuted() {
            return delegate.isExecuted();
        }

        @Override
        public Response<T> execute() throws IOException {
            // Runs on the calling thread and returns the delegate's response unchanged, with no
            // alert or error notification.
            return delegate.execute();
        }

        @Override
        public boolean isCanceled() {
            return delegate.isCanceled();
        }

        @SuppressWarnings("CloneDoesntCallSuperClone") // Performing deep clone.
        @Override
        public Call<T> clone() {
            // The copy wraps a clone of the delegate with the same Gson and listener, so it keeps
            // the same response handling.
            return new CSBaseCallbackCall<>(delegate.clone(), mGson, mOnMessageUserStateListener);
        }

        @Override
        public Request request() {
            return delegate.request();
        }
    }
}
