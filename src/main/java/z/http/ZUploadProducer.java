/*
 * Streams a multipart/form-data POST body for the asynchronous HTTP client. generateRequest builds
 * an ordered queue of boundary/header ByteBuffers and FilePart entries and declares the exact
 * content length. produceContent then drains that queue from the front across repeated calls,
 * stopping whenever the encoder accepts less than offered. Bytes sent are counted in mCur against
 * mTotal and reported to the owning ZHttpItem when size or rate thresholds are crossed. failed,
 * resetRequest and close all release the queue and any open files.
 */
package z.http;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import orgx.apache.http.HttpException;
import orgx.apache.http.HttpHost;
import orgx.apache.http.HttpRequest;
import orgx.apache.http.client.methods.HttpPost;
import orgx.apache.http.client.utils.URIUtils;
import orgx.apache.http.entity.BasicHttpEntity;
import orgx.apache.http.nio.ContentEncoder;
import orgx.apache.http.nio.ContentEncoderChannel;
import orgx.apache.http.nio.FileContentEncoder;
import orgx.apache.http.nio.IOControl;
import orgx.apache.http.nio.protocol.HttpAsyncRequestProducer;
import orgx.apache.http.protocol.HttpContext;

public class ZUploadProducer implements HttpAsyncRequestProducer{
	protected void _log(String txt) {
		if(mHttp==null||!mHttp.mDebug) return; 
		Log.e("FileUploadProducer", txt);
	}
	
	/**
	 * Fixed for the life of the producer, and used both inside the body and in the Content-Type
	 * header, so the two always match.
	 */
	private final String BoundaryID = "--------FUZFileUploadboundary"+System.currentTimeMillis();
	public  HttpPost  mRequest;
	public  ZHttpItem mHttp;
	/**
	 * Pending body pieces in send order; produceContent removes each one once it has been written
	 * in full.
	 */
	private ArrayList<Object> mAll;
	private long mTotal = 0;
	private long mCur   = 0;
	public ZUploadProducer(ZHttpItem hi, HttpPost hp) {
		mHttp    =  hi;
		mRequest = hp;
	}
	
	/**
	 * idx is the next file offset to send; total is the length taken at construction.
	 * produceContent opens the channel on first use.
	 */
	public static class FilePart{
		private File file;
		private RandomAccessFile accessfile;
		private FileChannel fileChannel;		
		private long idx = 0;
		private long total = 0;
		public FilePart(File f) {
			file  = f;
			total = f.length();
		}
		public void close() {
			if(fileChannel!=null) {
				try {
					fileChannel.close();
				}catch(Exception e) {
					e.printStackTrace();
				}
				fileChannel = null;
			}
			if(accessfile!=null) {
				try {
					accessfile.close();
				}catch(Exception e) {
					e.printStackTrace();
				}
				accessfile = null;
			}
		}
	}
	
	/**
	 * Returns the exact body length. For example, a 50-byte text block, a 120-byte file header, a
	 * 1000-byte file and a 40-byte closing line give 1210.
	 */
	private long buildBoundary() {
		long  size  = 0;
		ZHttpParams params  = mHttp.mParams;
		mAll = new ArrayList<Object>(2*params.fileParams.size()+2);
		StringBuilder sb = new StringBuilder(8096);
		
		for(Map.Entry<String, ZHttpParams.ZParam> et : params.urlParams.entrySet()) {
			ZHttpParams.ZParam p = et.getValue();
			sb.append("--").append(BoundaryID).append("\r\n")
			  .append("Content-Disposition: form-data; name=\"").append(p.key).append("\"\r\n\r\n")
			  .append(p.value)
			  .append("\r\n");
		}
		// All text fields share one buffer. With no fields it is empty and produceContent drops it
		// without writing.
		byte[] bs = sb.toString().getBytes();
		mAll.add(ByteBuffer.wrap(bs));
		size = bs.length;
		boolean bSplit = false;
		for(Map.Entry<String, ZHttpParams.ZParam> et : params.fileParams.entrySet()) {
			ZHttpParams.ZParam p = et.getValue();
			FilePart fp = new FilePart(p.file);
			// Empty files are skipped entirely, header included.
			if(fp.total==0) continue;			
			sb.setLength(0);
			// The CRLF that ends each file's bytes is written before the next part's boundary; the
			// closing delimiter carries its own leading CRLF.
			if(bSplit) {
				sb.append("\r\n");
			}else {
				bSplit = true;
			}
			sb.append("--").append(BoundaryID).append("\r\n")
			  .append("Content-Disposition: form-data; name=\"").append(p.key).append("\"; filename=\"").append(p.file.getName()).append("\"\r\n")
			  .append("Content-Type: ").append(p.value).append("\r\n\r\n");
			bs = sb.toString().getBytes();
			mAll.add(ByteBuffer.wrap(bs));
			size += bs.length;
			mAll.add(fp);
			size += fp.total;
		}
		
		sb.setLength(0); 
		sb.append("\r\n--").append(BoundaryID).append("--\r\n");
		bs = sb.toString().getBytes();
		mAll.add(ByteBuffer.wrap(bs));
		size += bs.length;
		return size;
	}
	
	@Override
	public synchronized HttpRequest generateRequest() throws IOException, HttpException {
		// Rebuilt on every call, replacing any earlier queue and restarting the count.
		mTotal = buildBoundary();
		BasicHttpEntity entity = new BasicHttpEntity();
		// The declared length is not chunked, so it must equal what produceContent writes in
		// total.
		entity.setChunked(false);
		mCur = 0;
		entity.setContentLength(mTotal);
		_log("generateRequest:len="+mTotal);
		entity.setContentType("multipart/form-data; boundary="+BoundaryID);
		mRequest.setEntity(entity);
		return mRequest;
	}
	@Override
	public synchronized HttpHost getTarget() {
		return URIUtils.extractHost(mRequest.getURI());
	}
	
	@Override
	public synchronized void produceContent(final ContentEncoder encoder, final IOControl ioctrl) throws IOException {
		_log("produceContent:");
		if(mAll==null||mAll.size()==0) {
			encoder.complete();
			return;
		}
		
		long old = mCur;
		Iterator<Object> it = mAll.iterator();
		while(it.hasNext()) {
			Object o = it.next();
			if(o instanceof ByteBuffer) {
				ByteBuffer bb = (ByteBuffer)o;
				if(bb.hasRemaining()) {
					mCur += encoder.write(bb);
					// A partial write leaves the buffer at the head with its position advanced,
					// and the next call resumes from there.
					if(bb.hasRemaining()) 
						break;
				}
				it.remove();
			}else if(o instanceof FilePart) {
				FilePart fp = (FilePart)o;
				if(fp.accessfile==null) {
					fp.accessfile = new RandomAccessFile(fp.file, "r");
					fp.fileChannel = fp.accessfile.getChannel();
				}
				long wl = 0;
				if(encoder instanceof FileContentEncoder) {
					// Sends only the remaining bytes, starting at the current file offset.
					wl = ((FileContentEncoder)encoder).transfer(fp.fileChannel, fp.idx, fp.total - fp.idx);
				}else {
					// Wraps the encoder as a byte channel for encoders that cannot take a file
					// channel directly.
					wl = fp.fileChannel.transferTo(fp.idx, fp.total, new ContentEncoderChannel(encoder));
				}
				if(wl>0) {
					fp.idx += wl;
					mCur += wl;
				}
				// An unfinished file stays at the head; breaking keeps later pieces from being
				// sent out of order.
				if(fp.idx<fp.total) {
					break;
				}
				fp.close();
				it.remove();
			}
		}
		old = mCur - old;
		// The delta is reported if it exceeds the byte threshold or the given fraction of the
		// total, or if this call sent the final bytes.
		if(old>IZHttp.ReportSize||old>(long)(IZHttp.ReportRate*mTotal)||(old>0&&mCur==mTotal)) {
			mHttp.notifyProgress(mCur, mTotal);
		}
		// The encoder is completed only once every queued piece has been written.
		if(mAll.size()==0) {
			encoder.complete();
		}
	}
	
	@Override
	public void requestCompleted(final HttpContext context) {
		_log("requestCompleted!");
	}
	@Override
	public void failed(final Exception ex) {
		_log("failed!");
		freeResource();
	}
	@Override
	public boolean isRepeatable() {
		_log("isRepeatable!");
		// Not repeatable, because the buffers and file offsets are consumed as they are sent.
		return false;
	}

	@Override
	public synchronized void resetRequest() throws IOException {
		_log("resetRequest!");
		freeResource();
	}

	@Override
	public synchronized void close() throws IOException {
		_log("close!");
		freeResource();
	}
	
	/**
	 * Closes any file channels still open before the queue is emptied.
	 */
	private void freeResource() {
		if(mAll==null||mAll.size()==0) return;
		Iterator<Object> it = mAll.iterator();
		while(it.hasNext()) {
			Object o = it.next();
			if(o instanceof ByteBuffer) {
				it.remove();
			}else if(o instanceof FilePart) {
				FilePart fp = (FilePart)o;
				fp.close();
				it.remove();
			}
		}
		mAll.clear();
	}
}
