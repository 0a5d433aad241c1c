/*
 * Connects to the EVSAREL API with a device ID and key, reads data, and prints each record's t and
 * v fields (labelled time and data), or the error message if the read fails.
 */
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.evsarel.evsarel_api;

public class api_main {



    public static void main(String[] args) {

        //设备ID和密钥
        final String DeviceID = "YOUR_DEVICE_ID";
        final String API_AccessKey = "YOUR_API_ACCESS_KEY";


        //初始化API
        evsarel_api api = new evsarel_api(DeviceID, API_AccessKey);

        System.out.println("Hello EVSAREL API World! API Version: " + api.getVersion());

        //读取数据
        if("200".equals(api.read())) {
            //读取数据成功
            JSONArray DataArray = JSON.parseArray(api.getData());
            //打印数据
            for(int i = 0; i < DataArray.size(); i++){
                System.out.println("时间："+ DataArray.getJSONObject(i).get("t"));
                System.out.println("数据："+ DataArray.getJSONObject(i).get("v"));
            }
        } else {
            //读取数据失败
            System.out.println("返回信息: " + api.getErrorMessage());
        }

    }
}
