/*
 * The twelve zodiac signs in the traditional order from ARIES to PISCES, serialized by Gson as
 * lower-case names.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public enum ZodiacSign {
    /**
     * Unlike the other model enums, each sign also accepts a capitalized alternate, so "aries",
     * "ARIES" and "Aries" all read as ARIES. Mixed spellings such as "aRies" do not match.
     */
    @SerializedName(value = "aries", alternate = {"ARIES", "Aries"}) ARIES,
    @SerializedName(value = "taurus", alternate = {"TAURUS", "Taurus"}) TAURUS,
    @SerializedName(value = "gemini", alternate = {"GEMINI", "Gemini"}) GEMINI,
    @SerializedName(value = "cancer", alternate = {"CANCER", "Cancer"}) CANCER,
    @SerializedName(value = "leo", alternate = {"LEO", "Leo"}) LEO,
    @SerializedName(value = "virgo", alternate = {"VIRGO", "Virgo"}) VIRGO,
    @SerializedName(value = "libra", alternate = {"LIBRA", "Libra"}) LIBRA,
    @SerializedName(value = "scorpio", alternate = {"SCORPIO", "Scorpio"}) SCORPIO,
    @SerializedName(value = "sagittarius", alternate = {"SAGITTARIUS", "Sagittarius"}) SAGITTARIUS,
    @SerializedName(value = "capricorn", alternate = {"CAPRICORN", "Capricorn"}) CAPRICORN,
    @SerializedName(value = "aquarius", alternate = {"AQUARIUS", "Aquarius"}) AQUARIUS,
    @SerializedName(value = "pisces", alternate = {"PISCES", "Pisces"}) PISCES
}
