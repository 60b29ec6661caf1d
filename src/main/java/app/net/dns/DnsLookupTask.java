/*
 * Runs one DNS query for the request's target and turns the outcome into a DnsResult. The record
 * type is AAAA when the request name is "AAAA" and A otherwise. The query goes to the server
 * chosen by DnsServerPicker with caching disabled, and only lookup.run() is timed. dnsjava's
 * lookup status maps to result codes 0, 201, 202 or 203. A cancel flag seen just before the query
 * yields 990 without querying.
 */
package app.net.dns;

import app.network.phone.PrefStore;
import app.task.BaseTask;
import app.task.QosSample;
import app.util.DnsServerPicker;
import app.util.Logger;

import java.net.UnknownHostException;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsLookupTask extends BaseTask<DnsRequest, QosSample, DnsResult>
{
  public DnsLookupTask(DnsRequest inputs) {
    super(inputs);
  }

  @Override
  public DnsResult doInBackground(DnsRequest inputs) {
    Record records[]=null;
    DnsResult result = new DnsResult();
    result.setHost(inputs.getTarget ());

    try {
      // Reloads dnsjava's system resolver settings and default lookup so that a changed network
      // configuration is used for this query.
      ResolverConfig.refresh();
      Lookup.refreshDefault();
      result.setName(inputs.getName());

      int dns_type = inputs.getName().equals("AAAA") ? Type.AAAA:Type.A;

      Lookup lookup = new Lookup(inputs.getTarget (), dns_type);
      String server = new DnsServerPicker(PrefStore.appContext ).pick();

      lookup.setResolver(new SimpleResolver(server));
      // With no cache every run reaches the server, so the measured delay is real resolution time
      // and not a cache hit.
      lookup.setCache(null);

      long begin = System.currentTimeMillis();

      if (cancelled) {
        result.setCode(990);
        return result;
      }

      records=lookup.run();

      long delay = System.currentTimeMillis() - begin;
      result.setDelay(delay);

      int resultCode = lookup.getResult();
      Logger.debug("DnsLookup", "domain : " + inputs.getTarget () + "dns_type : " + dns_type + " resultCode : " + resultCode);

      // Any other status, such as dnsjava's TYPE_NOT_FOUND, matches no case and keeps the
      // constructor's default code of -1.
      switch (resultCode) {
        case Lookup.SUCCESSFUL:
          // The first record supplies the IP text and owner name. Every record is appended twice:
          // once with a newline and once with a trailing "||", which getRawAnswers later trims.
          if (records != null) {
            result.setIp(records[0].rdataToString());
            result.setCname(records[0].getName().toString());

            String answers = "";
            String raw_answers = "";
            for (int i = 0; i < records.length; i++) {
              answers += records[i].toString() + "\n";
              raw_answers += records[i].toString() + "||";
            }
            result.setAnswers(answers);
            result.setRawAnswers(raw_answers);

            inputs.getTarget();
            if (!inputs.getTarget ().contains("http://") && !inputs.getTarget ().contains("https://")) {
              inputs.getTarget();
            }
            result.setCode(0);

            Logger.debug("DnsLookup", "\n" + result.getAnswers());
          }
          break;

        case Lookup.HOST_NOT_FOUND:
          result.setCode(201);
          break;

        case Lookup.TRY_AGAIN:
          result.setCode(202);
          break;
        case Lookup.UNRECOVERABLE:
          result.setCode(203);
          break;
      }

    } catch (TextParseException | UnknownHostException e) {
      // An invalid target name or an unresolvable server address ends here, and the result is
      // returned with code still -1.
      Logger.error("DnsLookup" , e);
    }

    return result;
  }

  /**
   * Does nothing, because cancellation is only seen through the cancelled flag checked just before
   * the query.
   */
  @Override
  public void onCancelled(int cancelCode) {

  }

}
