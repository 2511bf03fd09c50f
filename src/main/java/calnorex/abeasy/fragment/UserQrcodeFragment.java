/*
 * Shows the signed-in user's name, gender icon and account, and renders that account as a QR code
 * with the app logo. onCreate takes one snapshot of the current user into mUser, onCreateView
 * finds the views, and onResume fills them from that snapshot each time the screen returns. The
 * snapshot is never reloaded, so changes saved elsewhere show only after the fragment is created
 * again.
 */
package calnorex.abeasy.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.model.User;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.CreateQrcodeUtils;

import java.io.UnsupportedEncodingException;

public class UserQrcodeFragment extends Fragment {

    private TextView user_qrcode_name;
    private TextView user_qrcode_calnorex;

    private ImageView user_qrcode_img_content;
    private ImageView user_qrcode_img;

    private ImageView user_qrcode_sex;
    private Common mCommonKits;
    private CalnoRexAPIService mCalnoRexAPIService;
    /**
     * Snapshot of the stored user taken once in onCreate; onResume reads only this copy.
     */
    private User mUser;

    public static UserQrcodeFragment newInstance() {
        UserQrcodeFragment fragment = new UserQrcodeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        mCommonKits = new Common(getActivity());
        mUser = mCommonKits.getCurrentUser();
        // Casts the host to MainActivity, so this fragment can only be shown in that activity.
        mCalnoRexAPIService = ((MainActivity)getActivity()).getRetrofit().create(CalnoRexAPIService.class);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_user_qrcode, container, false);
        initView(v);

        setHasOptionsMenu(true);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.tool_bar_main);
        toolbar.setTitle("我");

        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        return v;
    }

    private void initView( View v ){
        user_qrcode_img_content=(ImageView) v.findViewById(R.id.user_qrcode_img_content);
        user_qrcode_img=(ImageView) v.findViewById(R.id.user_qrcode_img);

        user_qrcode_sex=(ImageView) v.findViewById(R.id.user_qrcode_sex);

        user_qrcode_name=(TextView)v.findViewById(R.id.user_qrcode_name);
        user_qrcode_calnorex=(TextView)v.findViewById(R.id.user_qrcode_calnorex);


    }

    @Override
    public void onResume() {
        super.onResume();
        // Text fields are filled only when a user exists; the QR part below checks the user and
        // its account again on its own.
        if ( mUser != null) {
            user_qrcode_name.setText(mUser.getNickName());
            int gender = mUser.getGender();
            // Gender 0 shows the girl icon and 1 the boy icon. Any other value leaves the icon as
            // the layout set it.
            if (gender == 0) {
                user_qrcode_sex.setImageResource(R.mipmap.profile_sex_girl);
            }else if (gender == 1) {
                user_qrcode_sex.setImageResource(R.mipmap.profile_sex_boy);
            }
            user_qrcode_calnorex.setText(mUser.getUserAccount());
        }
        // No user or no account: there is nothing to put in the code.
        if (mUser == null || mUser.getUserAccount() == null) {
            return;
        }
        // The logo is read as a BitmapDrawable; a logo resource of another drawable type would
        // fail this cast.
        Bitmap  mBitmap   = ((BitmapDrawable)getResources().getDrawable(R.mipmap.logo)).getBitmap();

        try {
            try {
                // The account bytes in the platform default charset are rewrapped as ISO-8859-1,
                // one char per byte, before being encoded into the QR image with the logo.
                Bitmap bitmap = CreateQrcodeUtils.createCode(new String(mUser.getUserAccount().getBytes(),"ISO-8859-1"), mBitmap, BarcodeFormat.QR_CODE);
                user_qrcode_img_content.setImageBitmap(bitmap);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


}
