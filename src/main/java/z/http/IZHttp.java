/*
 * Shared constants and callback contracts for the asynchronous HTTP layer: request and response
 * type flags, progress-report thresholds, error codes, finish and progress listener interfaces,
 * and the context that schedules actions and supplies the async client.
 */
package z.http;

import orgx.apache.http.HttpResponse;
import orgx.apache.http.nio.client.HttpAsyncClient;

import z.ext.frame.ActionMgr;

/**
 * http接口类
 */
public interface IZHttp {
	/**
	 * A request's flags carry the method in the low byte and the response handling in the high
	 * byte, so ReqPost|RspFile is 0x0101 and masking with ReqMask yields ReqPost.
	 */
	public static final int ReqMask = 0x00FF;
	public static final int ReqGet=0x0000;
	public static final int ReqPost=0x0001;
	
	public static final int RspMask = 0xFF00;
	public static final int RspText=0x0000;
	public static final int RspFile=0x0100;
	public static final int RspDefault=RspText;
	
	/**
	 * ZDownloadConsumer reports progress once more than this many bytes arrive since the last
	 * report.
	 */
	public static final int ReportSize  = 40*1024;//process report block size
	public static final float ReportRate = 0.01f;//report when progress advances by this fraction of the total
	
	public static final int FailRetryDefault=5;
	/**
	 * Thrown by ZDownloadConsumer when a resumed download's local file is not the size the server
	 * states.
	 */
	public static final int ErrDownFileDismatch = 0x1003;
	public static final int ErrRequestCancelled = 0x1004;
	
	public interface INotify{}
	public interface INOrg extends INotify{
		void onFinish(ZHttpItem hi,HttpResponse rsp,Exception e);
	}
	public interface INBinary extends INotify{
		void onFinish(ZHttpItem hi,int httpCode,byte[] data,Exception e);
	}
	public interface INString extends INotify{
		void onFinish(ZHttpItem hi,int httpCode,String data,Exception e);
	}
	public interface INProgress extends INotify {
		void onProgress(ZHttpItem hi,long cur,long total);
	}
	/**
	 * These combine listener types so that one object can receive several kinds of callback.
	 */
	public interface INBinStr extends INString,INBinary{}
	public interface INBinPro extends INBinary,INProgress {}
	public interface INStrPro extends INString,INProgress {}
	public interface INBinStrPro extends INBinary,INString,INProgress {}

	
	public static final int UI_Not = 0x0100;
	
	//operation values for the low byte of opAction's flags
	public static final int OP_Mask=0x00FF;
	public static final int OP_AddOnly=0x0000;//just add
	public static final int OP_AddOnce=0x0001;
	public static final int OP_RemoveIdOnly=0x0002;
	public static final int OP_RemoveHdlerOnly=0x0003;
	public static final int OP_RemoveIdBeforeAdd=0x0004;
	public static final int OP_RemoveHdlerBeforeAdd=0x0005;
	
	public interface ICtx{
		/**
		 * The low byte of flags holds one OP_ value, picked out with OP_Mask.
		 */
		int opAction(int id,Object extra,ActionMgr.IHandler hdler,int flags,int ms);
		void bindKey(Object o,ZHttpItem hi,boolean bAdd);
		HttpAsyncClient getExecutor();
	}
}
