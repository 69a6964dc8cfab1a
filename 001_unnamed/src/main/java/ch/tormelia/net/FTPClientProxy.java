/*
 * Uploads local files to an FTP server through a commons-net FTPClient: connect, then optionally
 * set the transfer type and create or change directories, then send each file, then disconnect.
 * Every command goes through check, which turns a false result into an IOException carrying the
 * server's last reply.
 */
package ch.tormelia.net;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Sends files to an FTP server, through the commons-net FTP client. A refused command
 * throws an IOException with the server's reply.
 */
public class FTPClientProxy
{
   private FTPClient ftp = new FTPClient();

   private void check(boolean ok) throws IOException
   {
      if (!ok) throw new IOException(ftp.getReplyString());
   }

   public void connect(String host,int port,String user,String password,boolean passive) throws IOException
   {
      ftp.connect(host,port);
      // connect does not itself fail on a refusal reply, so the greeting code is checked before
      // login is tried.
      check(FTPReply.isPositiveCompletion(ftp.getReplyCode()));
      check(ftp.login(user,password));
      // Passive mode is set after login and affects the data connections of later transfers.
      if (passive) ftp.enterLocalPassiveMode();
   }

   public void setBinaryMode(boolean binary) throws IOException
   {
      check(ftp.setFileType(binary ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE));
   }

   public void makeRemoteDir(String dir) throws IOException
   {
      check(ftp.makeDirectory(dir));
   }

   public void changeRemoteDir(String dir) throws IOException
   {
      check(ftp.changeWorkingDirectory(dir));
   }

   public void send(String localFile,String remoteName) throws IOException
   {
      InputStream in = new FileInputStream(localFile);
      try
      {
         check(ftp.storeFile(remoteName,in));
      }
      finally
      {
         // The local file is closed whether or not the store succeeds.
         in.close();
      }
   }

   public void disconnect() throws IOException
   {
      try
      {
         ftp.logout();
      }
      finally
      {
         ftp.disconnect();
      }
   }
}
