/*
 * REST endpoints under /jmreport/dict manage dictionary headers: paged listing, create, edit, soft
 * delete, batch delete, recycle-bin listing, restore and permanent delete. Every endpoint that
 * changes dictionaries, except addDict, carries a @CacheEvict that clears all entries of the
 * "jmreport:cache:dict" and "jmreport:cache:dictTxt" caches. Deletion has two stages. The delete
 * endpoint sets delFlag to DEL_FLAG_DELETED, deleteList shows the flagged rows, back resets the
 * flag to DEL_FLAG_NORMAL, and thoroughDelete removes the row through deleteOneDictPhysically. In
 * SaaS mode the username taken from the request token limits the main listing to the caller's own
 * dictionaries. Outcomes are reported in the Result body rather than as thrown exceptions.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.common.drawing.ValueUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDict;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 字典表
 */
@RestController("jimuReportDictController")
@RequestMapping("/jmreport/dict")
public class DictController {
    @Autowired
    private IJimuReportDictService dictService;
    /**
     * Reads the caller's username from the request; listDict, addDict, refreshCache and
     * listDeleted call it.
     */
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    /**
     * getSaas() decides whether listings are limited to the caller's dictionaries.
     */
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /** 查询
     */
    @GetMapping(value = "/list")
    public Result<JmPage<JimuReportDict>> listDict(JimuReportDict dict, @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo, @RequestParam(name="pageSize", defaultValue="10")Integer pageSize, HttpServletRequest request) {
        Result<JmPage<JimuReportDict>> result = new Result<JmPage<JimuReportDict>>();
        String username = jimuTokenClient.getUsername(request);
        // In SaaS mode the creator filter is overwritten with the caller's name; otherwise any
        // createBy bound from the query parameters stays as the client sent it.
        if (jmBaseConfig.getSaas()) {
            dict.setCreateBy(username);
        }
        // Forcing delFlag to normal keeps soft-deleted rows out of this list, even if the client
        // sends a delFlag parameter.
        dict.setDelFlag(org.jeecg.modules.jmreport.common.constant.CommonConstants.DEL_FLAG_NORMAL);
        JmPage<JimuReportDict> pageList = dictService.queryPageList(dict,pageNo, pageSize);
        result.setSuccess(true);
        result.setResult(pageList);
        return result;
    }

    /**
     * 添加字典
     */
    @PostMapping(value = "/add")
    public Result<JimuReportDict> addDict(@RequestBody JimuReportDict dict, HttpServletRequest request) {
        Result<JimuReportDict> result = new Result<JimuReportDict>();
        String username = jimuTokenClient.getUsername(request);
        // The duplicate-code check runs before any field is set, so a clash returns success=false
        // and nothing is saved.
        if(dictService.getDictCount(dict.getDictCode())>0){
            result.setSuccess(false);
            result.setMessage("字典编码已存在！");
            return result;
        }
        // createTime, delFlag and createBy are set on the server and override any values sent in
        // the body.
        dict.setCreateTime(new Date());
        dict.setDelFlag(org.jeecg.modules.jmreport.common.constant.CommonConstants.DEL_FLAG_NORMAL);
        dict.setCreateBy(username);
        dictService.save(dict);
        result.setSuccess(true);
        result.success("保存成功！");
        return result;
    }
    /**
     * 编辑字典
     */
    @PostMapping(value = "/edit")
    @CacheEvict(value={"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries=true)
    public Result<JimuReportDict> editDict(@RequestBody JimuReportDict dict) {
        Result<JimuReportDict> result = new Result<JimuReportDict>();
        JimuReportDict dictEntity = dictService.getById(dict.getId());
        // Unlike addDict, the duplicate count is taken for the code together with the record's own
        // id.
        if(dictService.getEditDictCount(dict.getDictCode(), dict.getId())>0){
            result.setSuccess(false);
            result.setMessage("字典编码已存在！");
            return result;
        }
        // The existence check comes after the code check, so an unknown id with a clashing code
        // reports the clash rather than "not found".
        if (dictEntity == null) {
            result.error500("未找到对应实体");
        } else {
            dict.setUpdateTime(new Date());
            boolean ok = dictService.updateById(dict) > 0;
            if (ok) {
                result.success("编辑成功!");
            }
        }

        return result;
    }

    /**
     * 删除字典
     */
    @DeleteMapping(value = "/delete")
    @CacheEvict(value={"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries=true)
    public Result<JimuReportDict> deleteDict(@RequestParam(name = "id") String id) {
        Result<JimuReportDict> result = new Result<JimuReportDict>();
        // This is a soft delete: the row stays and appears in deleteList until it is restored or
        // thoroughly deleted. An update count of 0, for example an unknown id, gives error500.
        boolean ok = dictService.updateDictDelFlag(org.jeecg.modules.jmreport.common.constant.CommonConstants.DEL_FLAG_DELETED,id) >0;
        if (ok) {
            result.success("删除成功!");
        } else {
            result.error500("删除失败!");
        }
        return result;
    }
    /**
     * 彻底删除字典
     */
    @DeleteMapping(value = "/thoroughDelete")
    @CacheEvict(value={"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries=true)
    public Result<?> thoroughDeleteDict(@RequestParam(name = "id") String id) {
        try{
            // Any exception from the physical delete is printed and turned into an error Result
            // instead of propagating.
            dictService.deleteOneDictPhysically(id);
            return Result.ok("删除成功!");
        }catch(Exception e){
            e.printStackTrace();
            return  Result.error("删除失败!");
        }

    }

    /*
     * 批量删除字典
     */
    @DeleteMapping(value = "/deleteBatch")
    @CacheEvict(value={"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries=true)
    public Result<JimuReportDict> deleteDictBatch(@RequestParam(name = "ids") String ids) {
        Result<JimuReportDict> result = new Result<JimuReportDict>();
        // Null or empty ids are rejected before the service is called.
        if (ValueUtils.isEmpty(ids)) {
            result.error500("参数不识别！");
        } else {
            dictService.updateDelFlagByIds(ids);
            result.success("删除成功!");
        }
        return result;
    }
    /**
     * cache刷新
     */
    @GetMapping(value = "/refleshCache")
    @CacheEvict(value={"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries=true)
    public Result<String> refreshCache(HttpServletRequest request) {
        jimuTokenClient.getUsername(request);
        // Both caches are cleared by @CacheEvict after this method returns normally; the body
        // itself only reports success.
        return Result.OK("刷新缓存成功!");
    }
    /**
     * 列表查询已删除的数据
     */
    @GetMapping(value = "/deleteList")
    public Result<List<JimuReportDict>> listDeleted(HttpServletRequest request){
        String userName=jimuTokenClient.getUsername(request);
        Result<List<JimuReportDict>> result = new Result<List<JimuReportDict>>();
        //非SaaS模式下回收站展示全部
        if(!jmBaseConfig.getSaas()){
            userName="";
        }
        List<JimuReportDict>  pageList = dictService.queryDeleteList(userName);
        result.setSuccess(true);
        result.setResult(pageList);
        return result;
    }

    /**
     * 取回已删除的字典
     */
    @PostMapping(value = "/back")
    @CacheEvict(value={"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries=true)
    public Result<?> restoreDict(@RequestBody JimuReportDict dict){
        try{
            // Only the id is taken from the request body; the flag is reset to normal, and any
            // exception becomes an error Result.
            dictService.updateDictDelFlag(org.jeecg.modules.jmreport.common.constant.CommonConstants.DEL_FLAG_NORMAL,dict.getId());
            return Result.ok("取回成功!");
        }catch(Exception e){
            e.printStackTrace();
            return  Result.error("操作失败!");
        }
    }

}
