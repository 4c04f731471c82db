package naja.io;

public class ProcessRunner
{
  /**
   * Starts the command and drains its stdout and stderr on separate threads so the child cannot
   * block on a full pipe; returns null if starting fails.
   */
  public static synchronized Process execCommand(String sCommand)
  {
    Process process = null;
    try
    {
      // executa o comando
      process = Runtime.getRuntime().exec(sCommand);

      // cria thread para controlar o display de erros
      StreamPrinter ERR = new StreamPrinter(process.getErrorStream(), "ERR");

      // cria thread para controlar o display de saida
      StreamPrinter OUT = new StreamPrinter(process.getInputStream(), "OUT");

      // dispara as threads
      ERR.start();
      OUT.start();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }

    return process;
  }

  /**
   * Same as execCommand but the arguments are passed as an array, so they are not split on spaces.
   */
  public static synchronized Process execArgs(String[] sCommand)
  {
    Process process = null;
    try
    {
      process = Runtime.getRuntime().exec(sCommand);

      // cria thread para controlar o display de erros
      StreamPrinter ERR = new StreamPrinter(process.getErrorStream(), "ERR");

      // cria thread para controlar o display de saida
      StreamPrinter OUT = new StreamPrinter(process.getInputStream(), "OUT");

      // dispara as threads
      ERR.start();
      OUT.start();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }

    return process;
  }

}
