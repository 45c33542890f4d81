/*
 * Declares two Retrofit GET calls: the content list for a package, category, device and user,
 * parsed into ContentListResponse, and the package list, returned as an untyped map.
 */
package net.lordavia.ge_puzzle_eng.api;

import java.util.Map;

import net.lordavia.ge_puzzle_eng.models.ContentListResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AppService {
    @GET("contents/list")
    Call<ContentListResponse> fetchContentList(@Query("package") String packageName, @Query("cate") String cate,
                                               @Query("deviceId") String deviceId, @Query("userId") String userId);

    @GET("package/list")
    Call<Map<String, Object>> fetchPackageList(@Query("package") String packageName);
}
