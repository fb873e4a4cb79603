/*
 * Serves fixed sample data as JSON for report demos: a goods list filtered by query parameters, a
 * two-row order list, and a sex dictionary. Nothing is read from storage; every call builds its
 * rows anew. getUserMsg and getOrder wrap their rows under "data", while getDictSex returns a bare
 * list of text/value maps.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.drawing.ValueUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("jimuReportTestController")
@RequestMapping("/jmreport/test")
public class TestController {

    @GetMapping("/getUserMsg")
    public JSONObject queryUserMsg(@RequestParam(name = "cname", required = false) String cname, @RequestParam(name = "did", required = false) String did, @RequestParam(name = "riqi", required = false) String riqi, 
                                   @RequestParam(name = "riqi_begin", required = false) String riqi_begin, @RequestParam(name = "riqi_end", required = false) String riqi_end) throws ParseException  {
        JSONObject obj = new JSONObject();
        List<JSONObject> list = new ArrayList();
        // riqi is parsed as yyyy-MM-dd and reformatted into the row style, for example
        // "2022-10-21" becomes "2022年10月21日", so it can be compared with each row's riqi. Input
        // that cannot be parsed throws ParseException out of the endpoint.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat format2 = new SimpleDateFormat("yyyy年MM月dd日");
        String riqi2 = "";
        if(ValueUtils.isNotEmpty(riqi)) {
            Date date = format.parse(riqi);
            riqi2 = format2.format(date);
        }
        // Builds 30 rows for i = 0..29. Each id starts as "2020"+i, for example "20203", and is
        // then overwritten by the group branch below.
        for (int i=0;i< 30;i++) {
            JSONObject item = new JSONObject();
            String id = "2020";
            item.put("id", id+i);
            item.put("cname", "牛奶" + i);
            item.put("cnum", "每箱12瓶");
            item.put("cprice", "56");
            // Evaluation runs left to right, so 125+i is added as numbers before "箱" is appended:
            // i=3 gives "128箱".
            item.put("ctotal", 125 + i + "箱");
            item.put("tp", "7000");
            item.put("dtotal", "1256箱");
            item.put("ztotal", "589箱");
            // i 0–14 get the date ending 21日 and id "1", and i 16–24 get 22日 and id "2". i=15 and
            // i 25–29 fall into the else branch, getting 23日 and id "2".
            if(i<15) {
                item.put("riqi", "2022年10月21日");
                item.put("id", "1");
                item.put("dId", "1");
            }else if(i>15&&i<25) {
                item.put("riqi", "2022年10月22日");
                item.put("id", "2");
                item.put("dId", "2");
            }else {
                item.put("riqi", "2022年10月23日");
                item.put("id", "2");
                item.put("dId", "2");
            }
            list.add(item);
        }       
        
        List<JSONObject> list2 = new ArrayList();
        for(JSONObject item : list) {
            String cname1 = item.getString("cname");
            String riqi1 = item.getString("riqi");
            String id1 = item.getString("id");
            // Filters take precedence in order. When all three are given, a row must match all of
            // them. Otherwise only the first non-empty one among cname, riqi2 and did is applied:
            // cname plus did without riqi matches on cname alone.
            if(ValueUtils.isNotEmpty(cname)&&ValueUtils.isNotEmpty(riqi2)&&ValueUtils.isNotEmpty(did)) {
                if(cname.equals(cname1)&&riqi2.equals(riqi1)&&did.equals(id1)) {
                    list2.add(item);
                }
            }else if(ValueUtils.isNotEmpty(cname)) {
                if(cname.equals(cname1))
                    list2.add(item);
            }else if(ValueUtils.isNotEmpty(riqi2)) {
                if(riqi2.equals(riqi1))
                    list2.add(item);
            }else if(ValueUtils.isNotEmpty(did)) {
                if(did.equals(id1))
                    list2.add(item);
            }
        }
        
        // If any filter is supplied, the filtered list is returned even when it is empty; with no
        // filter, all 30 rows are returned.
        if(ValueUtils.isNotEmpty(riqi)||ValueUtils.isNotEmpty(cname)||ValueUtils.isNotEmpty(did)) {
            obj.put("data", list2);
        }else {
            obj.put("data", list);
        }
        return obj;
    }
    
    @GetMapping("/getOrder")
    public JSONObject queryOrder(@RequestParam(value = "id", required = false)String id) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONObject obj = new JSONObject();
        // These are two independent ifs: an empty id returns both orders, "1" or "2" returns one,
        // and any other id returns an empty data list.
        if (ValueUtils.isEmpty(id)||"1".equals(id)) {
            JSONObject item = new JSONObject();
            item.put("id", "1");
            item.put("dOrderDate", "2021年3月18日");
            item.put("dGoodsDate", "2021年3月19日");
            item.put("dGoodsCode", "17612057");
            item.put("dName", "张三");
            item.put("dAddress", "北京市海淀区");
            item.put("dArrivalDate", "2021年3月21日");
            list.add(item);
        }if(ValueUtils.isEmpty(id)||"2".equals(id)) {
            JSONObject item = new JSONObject();
            item.put("id", "2");
            item.put("dOrderDate", "2021年4月20日");
            item.put("dGoodsDate", "2021年4月21日");
            item.put("dGoodsCode", "17612057");
            item.put("dName", "李四");
            item.put("dAddress", "北京市朝阳区");
            item.put("dArrivalDate", "2021年4月23日");
            list.add(item);
        }
        obj.put("data", list);
        return obj;
        
    }
    
    @GetMapping("/getDictSex")
    public List<Object> getSexDict(@RequestParam(name="dictCode")String code){
        List<Object> list = new ArrayList<Object>();
        // dictCode is a required parameter, so code is non-null here. Only "sex" yields entries (男
        // → "1", 女 → "2"); any other code returns an empty list.
        if(code.equals("sex")) {
            Map<String,Object> sex = new HashMap<String,Object>();
            sex.put("text", "男");
            sex.put("value", "1");
            list.add(sex);
            Map<String,Object> sex2 = new HashMap<String,Object>();
            sex2.put("text", "女");
            sex2.put("value", "2");
            list.add(sex2);
        }
       
        return list;
    }
    
}
