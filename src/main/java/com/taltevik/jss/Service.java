package com.taltevik.jss;

import com.taltevik.jss.domain.Bucket;
import com.taltevik.jss.domain.BucketLog;
import com.taltevik.jss.domain.UserSpaceDetail;
import com.taltevik.jss.domain.video.VideoListResult;
import com.taltevik.jss.domain.video.VideoTaskInfo;
import com.taltevik.jss.domain.video.VideoTaskQuery;
import com.taltevik.jss.exception.StorageClientException;
import com.taltevik.jss.exception.StorageServerException;
import com.taltevik.jss.service.BucketService;

import java.util.List;

/**
 * Account-level operations. Work on a single bucket or object goes through the BucketService
 * returned by bucket(). JingdongStorageService implements this interface by delegating every call
 * to a StorageService.
 */
public interface Service {

	/**
	 * 获取账户下所有bucket列表
	 * 
	 * @throws StorageClientException
	 * @throws StorageServerException
	 * @return
	 */
	List<Bucket> listBucket() throws StorageClientException, StorageServerException;

	/**
	 * 获取bucket对应的操作对象
	 * 
	 * @param bucketName
	 *            bucket名称
	 * @throws StorageClientException
	 * @throws StorageServerException
	 * @return
	 */
	BucketService bucket(String bucketName);

	/**
	 * 判断账户下bucket是否存在
	 * 
	 * @param bucketName
	 *            bucket名称
	 * @return <code>true</code> if 存在, otherwise <code>false</code>
	 */
	boolean hasBucket(String bucketName);

	/**
	 * 获取所有bucket日志信息
	 * 
	 * @throws StorageClientException
	 * @throws StorageServerException
	 * @return
	 */
	List<BucketLog> listBucketLog();

	/**
	 * 删除视频获取任务
	 * 
	 * @param taskId
	 *            任务ID
	 * @throws StorageClientException
	 * @throws StorageServerException
	 * @return
	 */
	boolean deleteVideoTask(String taskId);

	/**
	 * 根据条件查询所有视频转码任务
	 * 
	 * @param param
	 *            {@link VideoTaskQuery}
	 * @throws StorageClientException
	 * @throws StorageServerException
	 * @return {@link VideoListResult}
	 */
	VideoListResult searchVideoList(VideoTaskQuery param);

	/**
	 * 获取视频转码任务
	 * 
	 * @param taskId
	 *            视频转码任务ID
	 * @return {@link VideoTaskInfo}
	 */
	VideoTaskInfo getVideoTask(String taskId);

	/**
	 * 获取用户空间总大小
	 * 
	 * @throws StorageClientException
	 * @throws StorageServerException
	 * @return
	 */
	long getUserSpace();

	/**
	 * 获取用户空间明细
	 * 
	 * @throws StorageClientException
	 * @throws StorageServerException
	 * @return
	 */
	List<UserSpaceDetail> getUserSpaceDetail();
}
