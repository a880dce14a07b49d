/*
 * Declares permission checks on a resource for a given user (view, update, delete); each check may
 * fail by throwing BaseStatusCode.
 */
package com.calvodex.ads.fw.common.table.adapter;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

public interface TableViewAdapter
{
    boolean isViewAccessGranted(Long resourceId, Long userId) throws BaseStatusCode;

    boolean isUpdateAccessGranted(Long resourceId, Long userId) throws BaseStatusCode;

    boolean isDeleteAccessGranted(Long resourceId, Long userId) throws BaseStatusCode;
}
