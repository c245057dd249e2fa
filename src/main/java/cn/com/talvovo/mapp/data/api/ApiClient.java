/*
 * Lazily creates one OkHttpApiService on the first getInstance call and returns that instance
 * afterwards.
 */
package cn.com.talvovo.mapp.data.api;

/**
 * ApiService 单例获取
 */

public class ApiClient {
    public static OkHttpApiService instance = null;

    public static ApiService getInstance(){
        if(instance == null){
            instance = new OkHttpApiService();
        }
        return instance;
    }
}
