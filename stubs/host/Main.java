// The start (no Cosmic counterpart): runs one report form the way a user does. Reads an input file (context, data,
// steps), loads the data store, signs the user in, opens the form with the form host and plays the steps; the
// messages shown, the visible columns and the result rows go to standard output.
package host;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.report.ReportShowParameter;

public class Main {
    private static final ObjectMapper JSON = new ObjectMapper();

    /** {@code <formId> <input.json>} */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: host.Main <formId> <input.json>");
            System.exit(2);
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        try (Reader in = new InputStreamReader(new FileInputStream(args[1]), StandardCharsets.UTF_8)) {
            run(args[0], in, out);
        }
        out.flush();
    }

    /**
     * Runs the form formId with the input file read from input: {"context": {"user": id, "org": id}, "data": {...},
     * "steps": [...], optional "customParams": {...} and "appId" (default "sca")}; prints to out.
     */
    public static void run(String formId, Reader input, PrintStream out) throws IOException {
        JsonNode in = JSON.readTree(input);
        if (in == null || !in.isObject()) {
            throw new IllegalArgumentException("the input is not a JSON object");
        }
        DataStore.load(in.get("data"));
        JsonNode context = in.path("context");
        RequestContext.set(context.path("user").asLong(0L), context.path("org").asLong(0L));

        ReportShowParameter show = new ReportShowParameter();
        show.setFormId(formId);
        show.setAppId(in.hasNonNull("appId") ? in.get("appId").asText() : "sca");
        Iterator<Map.Entry<String, JsonNode>> params = in.path("customParams").fields();
        while (params.hasNext()) {
            Map.Entry<String, JsonNode> p = params.next();
            JsonNode v = p.getValue();
            show.setCustomParam(p.getKey(), v.isTextual() ? v.asText() : JSON.convertValue(v, Object.class));
        }

        FormHost form = new FormHost(formId, show, out);
        form.open();
        for (JsonNode step : in.path("steps")) {
            form.play(step);
        }
        out.flush();
    }
}
