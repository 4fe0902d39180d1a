package cn.jalreza.lib;

import android.os.Bundle;

import com.jalreza.utils.ToastUtil;

/**
 * Launcher: starts the engine and shows its GL view. The engine's scene opens the photo note with
 * startActivityForResult(intent, 10).
 */
public class JMMViewActivity extends JMMViewBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // InitEnv hands the instance as it stands to the engine, so it must exist first.
        MJSdk.getInstance();
        MJSdk.InitEnv(this);
        ToastUtil.init(this);
        m_JMMView = new JMMView(this);
        setContentView(m_JMMView);
    }
}
