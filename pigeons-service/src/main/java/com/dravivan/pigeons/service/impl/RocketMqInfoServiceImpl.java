/*
 * Serves RocketMQ cluster records by passing each call to RocketMqInfoDao. The insert, update and
 * delete methods turn the DAO's affected-row count into a DubboResult: any positive count is a
 * success, and zero is an error with the SOURCE_NOT_FOUND code.
 */
package com.dravivan.pigeons.service.impl;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.domain.DubboResultBuilder;
import com.dravivan.framework.enums.DubboResultCodeEnums;
import com.dravivan.pigeons.dao.RocketMqInfoDao;
import com.dravivan.pigeons.domain.message.RocketMqInfo;
import com.dravivan.pigeons.service.RocketMqInfoService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class RocketMqInfoServiceImpl implements RocketMqInfoService {


    /**
     * Injected by Spring; every method here reads or writes through this DAO and keeps no state of
     * its own.
     */
    @Resource
    RocketMqInfoDao rocketMqInfoDao;

    @Override
    public List<RocketMqInfo> getRocketMqList() {
        return rocketMqInfoDao.getAll();
    }

    @Override
    public RocketMqInfo getRocketMqInfo(String clusterName) {
        return rocketMqInfoDao.getByName(clusterName);
    }

    @Override
    public DubboResult updateRocketMqInfo(RocketMqInfo rocketMqInfo) {
        Long result = rocketMqInfoDao.updateRocketMq(rocketMqInfo);
        // A count of zero means no stored row was changed, and it is reported with the
        // SOURCE_NOT_FOUND code.
        if (result.intValue() > 0) {
            return DubboResultBuilder.success("数据更新成功");
        }
        return DubboResultBuilder.error(DubboResultCodeEnums.SOURCE_NOT_FOUND.value(), "数据更新失败");
    }
    @Override
    public DubboResult insertRocketMqInfo(RocketMqInfo rocketMqInfo) {
        // When nameZh is null or empty, description is copied into it, so the inserted row gets a
        // value for nameZh.
        if(StringUtils.isEmpty(rocketMqInfo.getNameZh()))
        rocketMqInfo.setNameZh(rocketMqInfo.getDescription());
        Long result = rocketMqInfoDao.insert(rocketMqInfo);
        if (result.intValue() > 0) {
            return DubboResultBuilder.success("数据插入成功");
        }
        return DubboResultBuilder.error(DubboResultCodeEnums.SOURCE_NOT_FOUND.value(), "数据插入失败");
    }
    @Override
    public DubboResult deleteRocketMqInfo(String clusterName) {
        Long result = rocketMqInfoDao.deleteByName(clusterName);
        if (result.intValue() > 0) {
            return DubboResultBuilder.success("数据删除成功");
        }
        return DubboResultBuilder.error(DubboResultCodeEnums.SOURCE_NOT_FOUND.value(), "数据删除失败");
    }

    /**
     * Works the same as getRocketMqInfo and does the same DAO lookup by name.
     */
    @Override
    public RocketMqInfo getByName(String name) {
        return this.getRocketMqInfo(name);
    }

    /**
     * Unlike insertRocketMqInfo, this adds no nameZh fallback and returns the raw DAO count
     * instead of a DubboResult.
     */
    @Override
    public Long addRocketMq(RocketMqInfo rocketMqInfo) {
        return rocketMqInfoDao.insert(rocketMqInfo);
    }

}
