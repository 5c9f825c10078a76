/*
 * Holds the clear-bill error code raised when an asset organization has no asset book, with a
 * localized message.
 */
package kd.fi.fa.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 清理单错误码
 */
public class ClearErrorCode {
	public static final ErrorCode NO_ASSETBOOK = new ErrorCode("fa.clear.noassetbook",
			ResManager.loadKDString("资产组织没有资产账簿。", "ClearErrorCode_0", "fi-fa-business"));
}
