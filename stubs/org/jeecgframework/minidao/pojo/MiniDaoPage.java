// Stand-in for the minidao page of the same name: one page of results, page numbers start at 1.
package org.jeecgframework.minidao.pojo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class MiniDaoPage<T> {
    private int page;
    private int rows;
    private int total;
    private int pages;
    private List<T> results = new ArrayList<>();
}
