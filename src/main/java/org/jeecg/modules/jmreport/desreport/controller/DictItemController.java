/*
 * REST endpoints under /jmreport/dictItem manage the items of a dictionary: paged listing, add,
 * edit, single delete and batch delete. Add and edit first call isUnique, which counts existing
 * items matching the submitted item and refuses the request if any exist. Every endpoint that
 * changes items clears all entries of both dict caches through @CacheEvict. Items have no recycle
 * bin; they are removed directly with removeById or removeByIds.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import java.util.Arrays;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDictItem;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictItemService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("jimuReportDictItemController")
@RequestMapping("/jmreport/dictItem")
public class DictItemController {
    @Autowired
    private IJimuReportDictItemService dictItemService;
    @Autowired
    private JmReportTokenClient jimuTokenClient;

    @Autowired
    private IJimuReportDictService dictService;
    /**
     * 查询数据字典项
     */
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public Result<JmPage<JimuReportDictItem>> listDictItems(JimuReportDictItem dictItem, @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                            @RequestParam(name = "pageSize", defaultValue = "10")Integer pageSize, HttpServletRequest request){
        Result<JmPage<JimuReportDictItem>> result = new Result<JmPage<JimuReportDictItem>>();
        // Fields bound from the query parameters act as the filter. No delFlag or per-user limit
        // is applied here, unlike DictController.listDict.
        JmPage<JimuReportDictItem> pageList = dictItemService.queryPageList(dictItem,pageNo, pageSize);
        result.setSuccess(true);
        result.setResult(pageList);
        return result;
    }

    /**
     * 添加字典项
     */
    @RequestMapping(value = "/add", method = RequestMethod.POST)
    @CacheEvict(value={"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries=true)
    public Result<JimuReportDictItem> addDictItem(@RequestBody JimuReportDictItem dictItem, HttpServletRequest request) {
        Result<JimuReportDictItem> result = new Result<JimuReportDictItem>();
        // Uniqueness is checked before anything is written; a duplicate returns success=false
        // without saving.
        if(!isUnique(dictItem)) {
            result.setSuccess(false);
            result.setMessage("数据值已重复");
            return result;
        }
        // Any failure during save becomes error500 "操作失败" instead of propagating.
        try {
            dictItem.setCreateTime(new Date());
            dictItemService.save(dictItem);
            result.success("保存成功！");
        } catch (Exception e) {
            result.error500("操作失败");
        }
        return result;
    }

    /**
     * 编辑字典项
     */
    @RequestMapping(value = "/edit", method = RequestMethod.POST)
    @CacheEvict(value={"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries=true)
    public Result<JimuReportDictItem> editDictItem(@RequestBody JimuReportDictItem dictItem, HttpServletRequest request) {
        Result<JimuReportDictItem> result = new Result<JimuReportDictItem>();
        // This runs the same isUnique check as addDict, before the entity lookup.
        if(!isUnique(dictItem)) {
            result.setSuccess(false);
            result.setMessage("数据值已重复");
            return result;
        }
        JimuReportDictItem dictItemEntity = dictItemService.getById(dictItem.getId());
        if (dictItemEntity == null) {
            result.error500("未找到对应实体");
        } else {
            // updateTime is set on the server just before the update.
            dictItem.setUpdateTime(new Date());
            boolean ok = dictItemService.updateById(dictItem) > 0;
            if (ok) {
                result.success("编辑成功!");
            }
        }

        return result;
    }

    /**
     * 删除字典项
     */
    @RequestMapping(value = "/delete", method = RequestMethod.DELETE)
    @CacheEvict(value={"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries=true)
    public Result<JimuReportDictItem> deleteDictItem(@RequestParam(name = "id") String id, HttpServletRequest request) {
        Result<JimuReportDictItem> result = new Result<JimuReportDictItem>();
        // The item is looked up first, so an unknown id gives error500 instead of a silent no-op.
        JimuReportDictItem dictItem = dictItemService.getById(id);
        if (dictItem == null) {
            result.error500("未找到对应实体");
        } else {
            boolean ok = dictItemService.removeById(id) > 0;
            if (ok) {
                result.success("删除成功!");
            }
        }
        return result;
    }

    /*
     * 批量删除字典项
     */
    @RequestMapping(value = "/deleteBatch", method = RequestMethod.DELETE)
    @CacheEvict(value={"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries=true)
    public Result<JimuReportDictItem> deleteDictItemBatch(@RequestParam(name = "ids") String ids) {
        Result<JimuReportDictItem> result = new Result<JimuReportDictItem>();
        // Null or blank input is rejected. Otherwise ids is split on commas, so "a,b" becomes
        // ["a","b"]; the parts are not trimmed, so "a, b" yields "a" and " b".
        if (ids == null || "".equals(ids.trim())) {
            result.error500("参数不识别！");
        } else {
            this.dictItemService.removeByIds(Arrays.asList(ids.split(",")));
            result.success("删除成功!");
        }
        return result;
    }
    /**
     * 检查字典项数据值是否唯一
     */
    public Boolean isUnique(JimuReportDictItem dictItem) {
        // Returns true only when the count is 0. Which fields are matched depends on
        // dictItemService.count.
        int count = dictItemService.count(dictItem);
        if (count == 0) {
            return true;
        }
        else {
            return false;
        }
    }
}
