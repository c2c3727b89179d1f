/*
 * Hosts a SignInFragment in the content container. The fragment is built from the int extra
 * PARAM_INIT_TYPE, which defaults to 0, and a second argument of 0. The two start overloads launch
 * the screen with or without that extra.
 */
package com.calvotro.jewel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calvotro.jewel.R;
import com.calvotro.jewel.ui.fragment.SignInFragment;

public class SignUpActivity extends BaseActivity{

    private void initView(){
        // When the screen was opened with start(Context), the extra is absent and the init type is
        // 0.
        SignInFragment fragment = SignInFragment.newInstance(getIntent().getIntExtra(
                "PARAM_INIT_TYPE", 0), 0);
        // add is used rather than replace, which is why onCreate calls this only when there is no
        // saved state.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.activity_content_container, fragment).commit();
    }

    public static void start(Context context){
        Intent intent = new Intent(context, SignUpActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        // A recreated screen gets its form back from the fragment manager.
        if (savedInstanceState == null) initView();
    }

    /**
     * Same as start(Context), but also passes the init type that initView gives to the fragment.
     */
    public static void start(Context context, int initType){
        Intent intent = new Intent(context, SignUpActivity.class);
        intent.putExtra("PARAM_INIT_TYPE", initType);
        context.startActivity(intent);
    }
}
