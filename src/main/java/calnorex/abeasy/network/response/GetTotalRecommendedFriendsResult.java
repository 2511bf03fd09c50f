package calnorex.abeasy.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Same shape as GetTotalFriendsResult. Boxed fields are null when absent, so unboxing them can
 * throw.
 */
@SuppressWarnings("unused")
public class GetTotalRecommendedFriendsResult {

    @SerializedName("Msg")
    @Expose
    private String Msg;

    @SerializedName("Code")
    @Expose
    private Integer Code;

    /**
     * Count of recommended friends. It is null, not 0, when the field is absent.
     */
    @SerializedName("Total")
    @Expose
    private Integer Total;

    /**
     * Get the 'Msg' field.
     *
     * @return The 'Msg' field.
     */
    public String getMsg() {
        return Msg;
    }

    /**
     * Set the 'Msg' field.
     *
     * @param Msg The 'Msg' field.
     */
    public void setMsg(String Msg) {
        this.Msg = Msg;
    }

    /**
     * Get the 'Code' field.
     *
     * @return The 'Code' field.
     */
    public Integer getCode() {
        return Code;
    }

    /**
     * Set the 'Code' field.
     *
     * @param Code The 'Code' field.
     */
    public void setCode(Integer Code) {
        this.Code = Code;
    }

    /**
     * @return The Total number.
     */
    public Integer getTotal() {
        return Total;
    }

    public void setTotal(Integer Total) {
        this.Total = Total;
    }
}
