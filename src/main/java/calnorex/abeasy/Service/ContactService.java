/*
 * Builds the contact upload from the app's shared contact list, sends it with the current user's
 * token, and on a successful answer counts the contacts whose status is "-1" and stores that count
 * in preferences. Work starts in onStartCommand and ends in the asynchronous callback. Both the
 * success and the failure path stop the service for the startId that began the request.
 */
package calnorex.abeasy.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.Host;
import calnorex.abeasy.network.response.ContactPhone;
import calnorex.abeasy.network.response.SumbitContact;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.SharedPreferencesUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Uploads the phone's contacts as UnPassContactFragment does and stores how many of them are
 * users not yet asked ("contactFriendsCount"), the count the friend list shows. Stops itself when
 * the answer is in.
 */
public class ContactService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // One ContactPhone per stored number. The list is rebuilt from BaseAppliaction's
        // contactlist on every start command.
        ArrayList<ContactPhone> contactPhoneList = new ArrayList<>();
        for (String mobile : BaseAppliaction.getBaseApp().contactlist) {
            ContactPhone c = new ContactPhone();
            // Only spaces are removed, so "138 0000 1111" is sent as "13800001111", while dashes
            // or a leading "+" are kept.
            c.setMobile(mobile.replaceAll(" ", ""));
            contactPhoneList.add(c);
        }
        SumbitContact sumbitContact = new SumbitContact();
        sumbitContact.setContacts(contactPhoneList);
        JsonObject RequestParams = new JsonObject();
        RequestParams.addProperty("token", new Common(this).getCurrentUser().getToken());
        // The contacts go as a JSON string nested inside the JSON body, not as a JSON array.
        RequestParams.addProperty("contacts", new Gson().toJson(sumbitContact));
        CalnoRexAPIService calnoRexAPIService = new Retrofit.Builder()
                .baseUrl(Host.BaseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(CalnoRexAPIService.class);
        calnoRexAPIService.PostContactList(RequestParams).enqueue(new Callback<SumbitContact>() {
            @Override
            public void onResponse(Call<SumbitContact> call, Response<SumbitContact> response) {
                SumbitContact result = response.body();
                // Any other code, an empty body or a missing contact list leaves the stored count
                // unchanged.
                if (result != null && result.getCode() == 1 && result.getContacts() != null) {
                    int count = 0;
                    for (ContactPhone contactPhone : result.getContacts()) {
                        if (TextUtils.equals(contactPhone.getStatus(), "-1"))
                            count++;
                    }
                    SharedPreferencesUtils.putInt(ContactService.this, "contactFriendsCount", count);
                }
                // stopSelf(startId) stops the service only if no later start came in, so an older
                // reply cannot cut short a newer upload.
                stopSelf(startId);
            }

            @Override
            public void onFailure(Call<SumbitContact> call, Throwable t) {
                t.printStackTrace();
                stopSelf(startId);
            }
        });
        // The system does not restart the service after killing it, so an interrupted upload is
        // not retried.
        return START_NOT_STICKY;
    }
}
