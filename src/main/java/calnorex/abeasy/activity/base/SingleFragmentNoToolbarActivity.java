package calnorex.abeasy.activity.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import calnorex.abeasy.R;
import calnorex.abeasy.network.Host;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Hosts one fragment in R.id.fragmentContainer. The hosted fragments bring their own Toolbar,
 * so the activity has no action bar of its own.
 */
public abstract class SingleFragmentNoToolbarActivity extends AppCompatActivity {

    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.fragmentContainer) == null) {
            fm.beginTransaction().add(R.id.fragmentContainer, createFragment()).commit();
        }
    }

    public Retrofit getRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(Host.BaseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * The fragment on top is asked first; it returns true when it consumed Back itself.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (fragment instanceof OnMapFragmentBackKeyPressListener
                && ((OnMapFragmentBackKeyPressListener) fragment).onBackKeyPress()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * The hosted fragment asks for permissions through this activity, so their results are handed on to it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The hosted screens show the Up arrow but none handles it, so Up pops the back stack.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static interface OnMapFragmentBackKeyPressListener {
        boolean onBackKeyPress();
    }
}
