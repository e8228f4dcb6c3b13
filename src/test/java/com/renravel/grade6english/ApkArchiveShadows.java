package com.renravel.grade6english;

import android.content.pm.SigningInfo;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test shadows that let Robolectric's getPackageArchiveInfo read an APK's signers on the JVM.
 */
public final class ApkArchiveShadows {
  private ApkArchiveShadows() {}

  /**
   * The JVM cannot run the platform's memory-mapped read, so the bytes are fed to the digester by
   * a positional read of the same file descriptor. The descriptor stays open for the platform.
   */
  @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
  public static class ShadowMemoryMappedFileDataSource {
    @RealObject private Object realObject;

    @Implementation
    protected void feedIntoDataDigester(
      @ClassName("android.util.apk.DataDigester") Object digester,
      long offset,
      int size
    ) throws Exception {
      FileDescriptor fd = ReflectionHelpers.getField(realObject, "mFd");
      long filePosition = ReflectionHelpers.getField(realObject, "mFilePosition");
      FileChannel channel = new FileInputStream(fd).getChannel();
      ByteBuffer buffer = ByteBuffer.allocate(size);
      while (buffer.hasRemaining()) {
        if (channel.read(buffer, filePosition + offset + buffer.position()) < 0) {
          throw new EOFException();
        }
      }
      buffer.flip();
      ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, buffer));
    }
  }

  /**
   * Replaces Robolectric's own SigningInfo shadow, so the platform's getApkContentsSigners runs.
   */
  @Implements(SigningInfo.class)
  public static class ShadowSigningInfo {}
}
