/*
 * Declares the client's HTTP endpoints for Retrofit. Each method maps one request to a Call, and
 * the response body is converted into the named result class. Nothing is sent until the Call is
 * executed or enqueued. Most calls post a Gson JsonObject built by the caller, so the field names
 * in that object must match what the server expects, since the interface checks none of them. A
 * token travels three ways: in the x-access-token header, as a token query parameter, or, where
 * neither appears, in whatever the caller puts in the body.
 */
package calnorex.abeasy.network;

import com.google.gson.JsonObject;

import calnorex.abeasy.network.response.AttendeeByUserAndEventResult;
import calnorex.abeasy.network.response.CompleteUserDetailsResult;
import calnorex.abeasy.network.response.CreateAndroidNetworkResult;
import calnorex.abeasy.network.response.CreateEventResult;
import calnorex.abeasy.network.response.EventByIdResult;
import calnorex.abeasy.network.response.EventFriendList;
import calnorex.abeasy.network.response.GetAllAliveAndroidNetworksByEventIdResult;
import calnorex.abeasy.network.response.GetFriendsResult;
import calnorex.abeasy.network.response.GetNearEventListResult;
import calnorex.abeasy.network.response.GetTotalFriendsResult;
import calnorex.abeasy.network.response.GetTotalRecommendedFriendsResult;
import calnorex.abeasy.network.response.LoginResult;
import calnorex.abeasy.network.response.NearbyFriendResult;
import calnorex.abeasy.network.response.QuitEventResult;
import calnorex.abeasy.network.response.RecommendResult;
import calnorex.abeasy.network.response.RegisterResult;
import calnorex.abeasy.network.response.ResetPasswordResult;
import calnorex.abeasy.network.response.SearchUserResult;
import calnorex.abeasy.network.response.SimpleResult;
import calnorex.abeasy.network.response.StepperAndroidNetworkAttendeeResult;
import calnorex.abeasy.network.response.SumbitContact;
import calnorex.abeasy.network.response.UpdateEventDeviceIdResult;
import calnorex.abeasy.network.response.UpdateMobileAndSystemNameResult;
import calnorex.abeasy.network.response.UpdateUserStatusResult;
import calnorex.abeasy.network.response.UpdateUserThumbnailResult;
import calnorex.abeasy.network.response.UserResult;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * REST API service interface.
 */
public interface CalnoRexAPIService {


    /**
     * This is a multipart form. Each map key becomes the name of one part and its RequestBody the
     * content, so file and text parts can share one request. The token goes in the header.
     */
    @POST("api/EventAdmin/addEvent")
    @Multipart
    Call<CreateEventResult> CreateEvent(@PartMap Map<String, RequestBody> map,
                                        @Header("x-access-token") String token);


    /**
     * Same path as the multipart overload; Java picks this one from the single JsonObject
     * argument. With no header parameter, any credential must be inside the body.
     */
    @POST("api/EventAdmin/addEvent")
    Call<CreateEventResult> CreateEvent(@Body JsonObject body);

    /**
     * Nearby events and the variant below both deserialize into GetNearEventListResult, so callers
     * read both through the same Data list.
     */
    @POST("api/event/listNearbyEvents")
    Call<GetNearEventListResult> GetNearEventList(@Body JsonObject body);

    @POST("api/event/listNearbyEventsAndFriend")
    Call<GetNearEventListResult> GetFriendsEventList(@Body JsonObject body);

    /**
     * The mobile value fills the {mobile} segment. Retrofit percent-encodes it, so a slash or plus
     * in the number does not split the path, and a null value makes Retrofit throw when the
     * request is built.
     */
    @GET("api/Captcha/GenerateCaptcha/{mobile}")
    Call<SimpleResult> GenerateCaptcha(@Path("mobile") String mobile);

    @POST("api/Captcha/ApplyCaptcha")
    Call<SimpleResult> ApplyCaptcha(@Body JsonObject body);

    @GET("api/base/IsMobileExisting/{mobile}")
    Call<SimpleResult> IsMobileExisting(@Path("mobile") String mobile);

    @POST("api/Device")
    Call<SimpleResult> Device(@Body JsonObject body);

    /**
     * Unlike the other endpoints, this path has no api/ prefix, so it resolves directly under the
     * base URL.
     */
    @POST("authenticate")
    Call<LoginResult> Login(@Body JsonObject body);

    @POST("api/event/getEventById")
    Call<EventByIdResult> getEventById(@Body JsonObject body);

    @POST("api/User/Register")
    Call<RegisterResult> Register(@Body JsonObject body);

    @POST("api/User/ResetPassword")
    Call<ResetPasswordResult> ResetPassword(@Body JsonObject body);

    @POST("api/UserAdmin/CompleteUserInfoDetails")
    Call<CompleteUserDetailsResult> CompleteUserInfoDetails(@Body JsonObject body);

    @POST("api/UserAdmin/UpdateUserStatus")
    Call<UpdateUserStatusResult> UpdateUserStatus(@Body JsonObject body);

    @POST("api/UserAdmin/UpdateMobileAndSystemName")
    Call<UpdateMobileAndSystemNameResult> UpdateMobileAndSystemName(@Body JsonObject body);

    /**
     * criteria is encoded into the path and the token is sent in the header. A null criteria makes
     * Retrofit throw when the request is built.
     */
    @GET("api/UserAdmin/SearchUser/{criteria}")
    Call<SearchUserResult> SearchUser(@Path("criteria") String criteria, @Header("x-access-token") String token);

    /**
     * status is sent as text in the path, so whatever the caller passes is forwarded unchecked.
     */
    @GET("api/Friends/GetAllMyFriends/{status}")
    Call<GetFriendsResult> GetAllMyFriends(@Path("status") String status, @Header("x-access-token") String token);

    @GET("api/Friends/GetTotalFriends/{status}")
    Call<GetTotalFriendsResult> GetTotalFriends(@Path("status") String status, @Header("x-access-token") String token);

    @POST("api/Friends/UpdateFriendshipStatus")
    Call<SimpleResult> UpdateFriendshipStatus(@Body JsonObject body);

    @POST("api/EventAdmin/JoinEventByEventId")
    Call<AttendeeByUserAndEventResult> JoinEventByEventId(@Body JsonObject body);

    @POST("api/EventAdmin/QuitEventByEventId")
    Call<QuitEventResult> QuitEventByEventId(@Body JsonObject body);

    /**
     * Creating, updating the owner MAC and closing an Android network all return
     * CreateAndroidNetworkResult.
     */
    @POST("api/Network/CreateAndroidNetwork")
    Call<CreateAndroidNetworkResult> CreateAndroidNetwork(@Body JsonObject body);

    @POST("api/Network/UpdateAndroidNetworkOwnerMacAddr")
    Call<CreateAndroidNetworkResult> UpdateAndroidNetworkOwnerMacAddr(@Body JsonObject body);

    @POST("api/Friends/AddFriend")
    Call<SimpleResult> AddFriend(@Body JsonObject body);

    @POST("api/Friends/DeleteFriend")
    Call<SimpleResult> DeleteFriend(@Body JsonObject body);

    /**
     * Annotation order does not matter to Retrofit. This upload follows the same
     * part-map-plus-header pattern as the multipart CreateEvent.
     */
    @Multipart
    @POST("api/UserThumbnailAdmin/UpdateUserThumbnail")
    Call<UpdateUserThumbnailResult> uploadUserThumbnail(@PartMap Map<String, RequestBody> map,
            @Header("x-access-token") String token);

    /**
     * Here the token travels as a query parameter rather than the header, so it appears in the
     * request URL. eventId is written as its decimal text.
     */
    @GET("api/EventAdmin/GetAttendees")
    Call<EventFriendList> GetEventFriendsList(@Query("eventId") int eventId,@Query("token") String token );

    @POST("api/event/UpdateDeviceId")
    Call<UpdateEventDeviceIdResult> UpdateEventDeviceId(@Body JsonObject body);

    @POST("api/Network/CloseAndroidNetwork")
    Call<CreateAndroidNetworkResult> CloseAndroidNetwork(@Body JsonObject body);


    /**
     * A leading slash makes Retrofit resolve the path from the host root, dropping any path the
     * base URL carries. The same holds for the other slash-prefixed endpoints below.
     */
    @GET("/api/Friends/GetRecommendedFriends")
    Call<RecommendResult> GetRecommendFriends(@Query("token") String token);

    @GET("/api/Friends/GetTotalRecommendedFriends")
    Call<GetTotalRecommendedFriendsResult> GetTotalRecommendedFriends(@Query("token") String token);

    /**
     * isFriend is a String query value. Retrofit omits any query parameter whose value is null, so
     * a null here sends no isfriend at all.
     */
    @GET("/api/UserAdmin/GetUserById")
    Call<UserResult> GetFriendUserInfo(@Query("id") String userId ,
                                              @Query("token") String token,
                                              @Query("isfriend") String isFriend);

    @POST("/api/Friends/GetNearbyFriends")
    Call<NearbyFriendResult> PostNearbyFriends(@Body JsonObject body);

    /**
     * The trailing slash is kept before the query, giving
     * .../GetAllAliveAndroidNetworksByEventId/?event_id=42 for an eventId of 42.
     */
    @GET("api/Network/GetAllAliveAndroidNetworksByEventId/")
    Call<GetAllAliveAndroidNetworksByEventIdResult> GetAllAliveAndroidNetworksByEventId(@Query("event_id") long eventId);

    @POST("api/Network/StepperAndroidNetworkAttendee")
    Call<StepperAndroidNetworkAttendeeResult> StepperAndroidNetworkAttendee(@Body JsonObject body);


    /**
     * Posts the caller's contact list; the reply's result array is read into SumbitContact's
     * contacts.
     */
    @POST("/api/Friends/CheckContacts")
    Call<SumbitContact> PostContactList(@Body JsonObject body);
}
