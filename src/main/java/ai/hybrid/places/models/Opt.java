/*
 * Turns command-line arguments into query settings: input file, radius, an epoch-millis time
 * window and an hour-of-day window, plus two flags. Missing options keep their defaults of the
 * whole time range and hours 0 to 24. Malformed options print usage and exit the JVM.
 */
package ai.hybrid.places.models;

import com.targetix.helpers.BaseUtil;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Opt implements Serializable {
  public String fileName;
  public double radius;
  public String startDay = null;
  public String finishDay = null;
  public long startBorder = 0;
  /**
   * Upper time border; Long.MAX_VALUE leaves the window open-ended when no finish is given.
   */
  public long finishBorder = Long.MAX_VALUE;
  public int startHour = 0;
  public int finishHour = 24;
  public boolean isBadIgnore = false;
  public boolean isSendMessage = false;

  public static Opt parseArgs(String[] args) {
    Options options = new Options();
    Option inputFile = new Option("i", true, "Input file");
    Option radius = new Option("r", true, "Radius");
    inputFile.setRequired(true);
    radius.setRequired(true);
    options.addOption(inputFile).addOption(radius)
            .addOption("d", true, "History days")
            .addOption("s", true, "Start date (UTC timezone)")
            .addOption("f", true, "Finish date (UTC timezone)")
            .addOption("sh", true, "Start hour(0-23)")
            .addOption("fh", true, "Finish hour(0-23)")
            .addOption("bi", false, "Ignore bad coordinates")
            .addOption("sm", false, "Send message with size")
            .addOption("h", false, "Show this usage");
    CommandLineParser parser = new GnuParser();
    HelpFormatter formatter = new HelpFormatter();

    Opt opt = new Opt();
    try {
      CommandLine commandLine = parser.parse(options, args);
      // Help is printed but parsing continues, so the required options still apply.
      if (commandLine.hasOption('h')) formatter.printHelp("this", options);
      opt.fileName = commandLine.getOptionValue(inputFile.getOpt());
      opt.radius = Double.parseDouble(commandLine.getOptionValue(radius.getOpt()));
      // -d takes precedence: with -d 7 the window is the last seven days ending now, and -s and -f
      // are ignored, leaving startDay and finishDay null.
      if (commandLine.hasOption('d')) {
        opt.finishBorder = System.currentTimeMillis();
        opt.startBorder = opt.finishBorder - TimeUnit.DAYS.toMillis(Integer.parseInt(commandLine.getOptionValue('d')));
      } else {
        if (commandLine.hasOption('s')) {
          opt.startDay = commandLine.getOptionValue('s');
          // The start date is read as UTC and stored both as text and as epoch millis.
          opt.startBorder = BaseUtil.parseDateUtc(commandLine.getOptionValue('s')).getTime();
        }
        if (commandLine.hasOption('f')) {
          opt.finishDay = commandLine.getOptionValue('f');
          opt.finishBorder = BaseUtil.parseDateUtc(commandLine.getOptionValue('f')).getTime();
        }
      }
      if (commandLine.hasOption("sh")) {
        int sh = Integer.parseInt(commandLine.getOptionValue("sh"));
        // 24 is accepted so a window can run to the end of the day, matching the default
        // finishHour.
        if (sh < 0 || sh > 24) {
          formatter.printHelp("Bad option 'sh': " + sh + ". Need 0-24", options);
          System.exit(1);
        }
        opt.startHour = sh;
      }
      if (commandLine.hasOption("fh")) {
        int fh = Integer.parseInt(commandLine.getOptionValue("fh"));
        if (fh < 0 || fh > 24) {
          formatter.printHelp("Bad option 'fh': " + fh + ". Need 0-24", options);
          System.exit(1);
        }
        opt.finishHour = fh;
      }
      // These flags take no value; their presence alone sets them.
      if (commandLine.hasOption("bi")) opt.isBadIgnore = true;
      if (commandLine.hasOption("sm")) opt.isSendMessage = true;
    } catch (ParseException pe) {
      formatter.printHelp("Parse options problem", options);
      System.exit(1);
    } catch (java.text.ParseException pe) {
      formatter.printHelp("Bad date format", options);
      System.exit(1);
    }
    return opt;
  }
}
