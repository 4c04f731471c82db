/*
 * Drains a process output stream line by line on its own thread and prints the lines only when the
 * tag is "ERR".
 */
package naja.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class StreamPrinter extends Thread
{
  // Fields

  InputStream input;
  String tag;

  // Methods

  public void run()
  {
    try
    {
      // cria leitor do buffer
      InputStreamReader inputReader = new InputStreamReader(input);

      // cria buffer que armazenara o conteudo a ser impresso
      BufferedReader bufferedReader = new BufferedReader(inputReader);

      String line = null;

      while ( (line = bufferedReader.readLine()) != null )
      {
        // Lines from other tags are read and then discarded, which still empties the stream.
        if ( tag.equals("ERR") )
        {
          System.out.println(tag + ">" + line);
        }
      }
    }
    catch (IOException e)
    {
      // For non-ERR tags, read errors are silently ignored as well.
      if ( tag.equals("ERR") )
      {
        e.printStackTrace();
      }
    }
  }

  StreamPrinter(InputStream input, String tag)
  {
    this.input = input;
    this.tag = tag;
  }
}
