// Stand-in for the Cosmic client's report form (behind kd.bos.form.IFormView): opens a report form from its view file
// forms/<formId>.json, drives its plug-ins through the life cycle, plays a user's steps (set, click, query, operate,
// hyperlink), runs the data side of a query and prints the messages shown, the visible columns and the result rows.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bplat.scmc.report.core.ReportDataHandle;

/**
 * Plays a report form without a client: open builds the plug-ins named in the view file and runs
 * their life-cycle events, play sends each step to one handler, and query builds the filter from
 * the model and the common-filter map, asks every plug-in's verifyQuery, fetches rows through
 * ReportDataHandle or a list data plug-in, and prints the visible columns and rows. Forms that
 * plug-ins pass to showForm wait in shownForms and are handled after open and after every step. A
 * report form opens as a nested host, up to five levels deep. Exceptions are printed so the later
 * steps still run, and fireChanged stops a chain of changes once 64 are nested.
 */
public class FormHost implements IFormView {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String GRID = "reportlistap";
    private static final String FILTER = "reportfilterap";
    private static final String COMMON_FILTER = "commonfs";
    private static final int MAX_NESTED_FORMS = 5;
    private static final int MAX_CHANGE_DEPTH = 64;

    private final String formId;
    private final FormShowParameter showParameter;
    private final PrintStream out;
    private final int level;
    private final JsonNode view;
    private final FormModel model;
    private final List<AbstractReportFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Set<String> hidden = new HashSet<>();
    private final Set<String> disabled = new HashSet<>();
    private final Map<String, String> cache = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    /** The common filter's conditions set by the steps: column -> value (a List: "in"). */
    private final Map<String, Object> commonFilter = new LinkedHashMap<>();
    private ReportQueryParam queryParam;
    private List<ReportColumn> shownColumns;
    private DynamicObjectCollection shownRows;
    private int changeDepth;

    /** A form about to open: formId's view file is read from the class path (forms/<formId>.json). */
    public FormHost(String formId, FormShowParameter showParameter, PrintStream out) {
        this(formId, showParameter, out, 0);
    }

    private FormHost(String formId, FormShowParameter showParameter, PrintStream out, int level) {
        this.formId = formId;
        this.showParameter = showParameter;
        this.out = out;
        this.level = level;
        this.view = readResource("forms/" + formId + ".json");
        if (view == null) {
            throw new IllegalArgumentException("no view file forms/" + formId + ".json on the class path");
        }
        this.model = new FormModel(formId, view.get("fields"), this);
    }

    // ---------------------------------------------------------------- opening

    /** Creates the plug-ins and runs registerListener, afterCreateNewData, beforeBindData, afterBindData. */
    public void open() {
        out.println("== " + formId);
        for (JsonNode name : view.path("plugins")) {
            try {
                AbstractReportFormPlugin plugin = (AbstractReportFormPlugin) Class.forName(name.asText()).newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalArgumentException("form " + formId + ": cannot create plug-in " + name.asText(), e);
            }
        }
        for (AbstractReportFormPlugin p : plugins) {
            guard(() -> p.registerListener(new EventObject(this)));
        }
        for (AbstractReportFormPlugin p : plugins) {
            guard(() -> p.afterCreateNewData(new EventObject(this)));
        }
        ReportQueryParam preset = presetParam();
        if (preset != null) {
            guard(() -> applyPreset(preset));
        }
        for (AbstractReportFormPlugin p : plugins) {
            guard(() -> p.beforeBindData(new EventObject(this)));
        }
        for (AbstractReportFormPlugin p : plugins) {
            guard(() -> p.afterBindData(new EventObject(this)));
        }
        if (preset != null) {
            query();
        }
        showPendingForms();
    }

    private ReportQueryParam presetParam() {
        return showParameter instanceof ReportShowParameter
                ? ((ReportShowParameter) showParameter).getReportQueryParam() : null;
    }

    /** A drill-down: the model's fields take the preset filter items' values (ids loaded as objects). */
    private void applyPreset(ReportQueryParam preset) {
        for (FilterItemInfo item : preset.getFilter().getFilterItems()) {
            if (model.field(item.getPropName()) != null) {
                model.setQuietly(item.getPropName(), item.getValue());
            }
        }
    }

    // ---------------------------------------------------------------- steps

    /** Plays one step of the input file; an exception a plug-in or the data side throws is shown and the form stays. */
    public void play(JsonNode step) {
        try {
            if (step.has("set")) {
                set(step.get("set").asText(), step.get("value"));
            } else if (step.has("click")) {
                click(step.get("click").asText(), step.get("pick"));
            } else if (step.has("query")) {
                out.println("> query");
                query();
            } else if (step.has("operate")) {
                operate(step.get("operate").asText());
            } else if (step.has("commonfilter")) {
                commonFilter(step.get("commonfilter").asText(), step.get("value"));
            } else if (step.has("hyperlink")) {
                hyperlink(step.get("hyperlink").asText(), step.path("row").asInt(0));
            } else {
                out.println("> " + step);
                out.println("[error] unknown step " + step);
            }
        } catch (RuntimeException | LinkageError | StackOverflowError e) {
            error(e);
        }
        showPendingForms();
    }

    private void set(String key, JsonNode valueNode) {
        out.println("> set " + key + " = " + text(valueNode));
        FormModel.Field f = model.field(key);
        if (f == null) {
            out.println("[error] field " + key + " is not on form " + formId);
            return;
        }
        if (!editable(key)) {
            return;
        }
        Object value = FormModel.jsonValue(f, valueNode);
        if (f.isBasedata() || f.isMulti()) {
            List<Object> ids = new ArrayList<>();
            if (value instanceof Object[]) {
                for (Object id : (Object[]) value) {
                    ids.add(id);
                }
            } else if (value != null) {
                ids.add(value);
            }
            if (!ids.isEmpty() && !f7Allows(f, ids)) {
                return;
            }
        }
        model.setValue(key, value);
    }

    /** Runs the field's beforeF7Select listeners; true when the F7 list opens and shows every id. */
    private boolean f7Allows(FormModel.Field f, List<Object> ids) {
        BasedataEdit edit = getControl(f.key);
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(f.entity);
        list.setAppId(showParameter.getAppId());
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, property(f.key), list);
        for (BeforeF7SelectListener listener : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            listener.beforeF7Select(evt);
        }
        if (evt.isCancel()) {
            out.println("set " + f.key + " cancelled");
            return false;
        }
        return inList(list, f.key, ids);
    }

    /** Whether every id is a row of the list's entity passing the list's filters; prints the first that is not. */
    private boolean inList(ListShowParameter list, String key, List<Object> ids) {
        List<QFilter> filters = new ArrayList<>();
        for (QFilter q : list.getListFilterParameter().getQFilters()) {
            if (q != null) {
                filters.add(q);
            }
        }
        DataStore.Result shown = DataStore.query(list.getBillFormId(), "id", filters.toArray(new QFilter[0]));
        for (Object id : ids) {
            boolean found = false;
            for (Object[] row : shown.rows) {
                if (DataStore.equal(row[0], id)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                out.println(id + " is not in the list of " + key);
                return false;
            }
        }
        return true;
    }

    private void click(String key, JsonNode pick) {
        out.println("> click " + key + (pick == null ? "" : " pick " + text(pick)));
        if (!editable(key)) {
            return;
        }
        Control control = getControl(key);
        if (!(control instanceof TextEdit)) {
            out.println("[error] " + key + " cannot be clicked");
            return;
        }
        int before = shownForms.size();
        for (ClickListener listener : new ArrayList<>(((TextEdit) control).getClickListeners())) {
            listener.click(new EventObject(control));
        }
        ListShowParameter list = null;
        for (int i = shownForms.size() - 1; i >= before; i--) {
            if (shownForms.get(i) instanceof ListShowParameter) {
                list = (ListShowParameter) shownForms.remove(i);
                break;
            }
        }
        if (list == null) {
            return;
        }
        ListSelectedRowCollection picked = null;
        if (pick != null && pick.size() > 0) {
            List<Object> ids = new ArrayList<>();
            for (JsonNode n : pick) {
                ids.add(n.isNumber() ? (Object) n.longValue() : n.asText());
            }
            if (!inList(list, key, ids)) {
                return;
            }
            picked = new ListSelectedRowCollection();
            for (Object id : ids) {
                picked.add(new ListSelectedRow(id));
            }
        }
        CloseCallBack callBack = list.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof AbstractReportFormPlugin) {
            ((AbstractReportFormPlugin) callBack.getPlugin())
                    .closedCallBack(new ClosedCallBackEvent(list, callBack.getActionId(), picked));
        }
    }

    private void operate(String key) {
        out.println("> operate " + key);
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate(key));
        for (AbstractReportFormPlugin p : plugins) {
            p.beforeDoOperation(args);
        }
        out.println("operation " + key + (args.isCancel() ? " cancelled" : " done"));
    }

    private void hyperlink(String field, int row) {
        out.println("> hyperlink " + field + " row " + row);
        if (shownRows == null || row < 0 || row >= shownRows.size()) {
            out.println("[error] no result row " + row);
            return;
        }
        boolean link = false;
        for (ReportColumn c : shownColumns) {
            link |= field.equals(c.getFieldKey()) && c.isHyperlink();
        }
        if (!link) {
            out.println("[error] " + field + " is not a hyperlink column");
            return;
        }
        Control grid = getControl(GRID);
        HyperLinkClickEvent evt = new HyperLinkClickEvent(grid, field, row, shownRows.get(row));
        for (HyperLinkClickListener listener : new ArrayList<>(((ReportList) grid).getHyperClickListeners())) {
            listener.hyperLinkClick(evt);
        }
    }

    /** Whether the user can reach the field (it is neither hidden nor disabled); prints why not. */
    private boolean editable(String key) {
        if (hidden.contains(key)) {
            out.println(key + " is hidden");
            return false;
        }
        if (disabled.contains(key)) {
            out.println(key + " is disabled");
            return false;
        }
        return true;
    }

    /** Sets (a null value: removes) the condition on a column that the common filter grid offers. */
    private void commonFilter(String field, JsonNode valueNode) {
        out.println("> commonfilter " + field + " = " + text(valueNode));
        Control grid = getControl(COMMON_FILTER);
        boolean offered = false;
        if (grid instanceof FilterGrid) {
            for (Map<String, Object> col : ((FilterGrid) grid).getFilterColumns()) {
                offered |= field.equals(col.get("fieldName"));
            }
        }
        if (!offered) {
            out.println(field + " is not in the common filter");
        } else if (valueNode == null || valueNode.isNull()) {
            commonFilter.remove(field);
        } else if (valueNode.isArray()) {
            List<Object> values = new ArrayList<>();
            for (JsonNode n : valueNode) {
                values.add(FormModel.scalar(n));
            }
            commonFilter.put(field, values);
        } else {
            commonFilter.put(field, FormModel.scalar(valueNode));
        }
    }

    // ---------------------------------------------------------------- query

    /** The query of the filter panel's search: filter from the model, verifyQuery, data side, columns, rows. */
    void query() {
        try {
            runQuery();
        } catch (RuntimeException | LinkageError | StackOverflowError e) {
            error(e);
        }
    }

    private void runQuery() {
        ReportQueryParam param = presetParam() != null ? presetParam() : new ReportQueryParam();
        for (FormModel.Field f : model.fields()) {
            param.getFilter().addFilterItem(f.key, model.filterValue(f), "=");
        }
        param.getFilter().getCommFilter().clear();
        for (Map.Entry<String, Object> e : commonFilter.entrySet()) {
            param.getFilter().getCommFilter().add(
                    new QFilter(e.getKey(), e.getValue() instanceof List ? "in" : "=", e.getValue()));
        }
        queryParam = param;
        boolean pass = true;
        for (AbstractReportFormPlugin p : plugins) {
            pass &= p.verifyQuery(param);
        }
        if (!pass) {
            return;
        }
        DataSet data;
        List<AbstractReportColumn> columns;
        if (view.path("reportConf").asBoolean(false)) {
            ReportDataHandle.Result result = ReportDataHandle.run(formId, param, colsText("showkeycols"),
                    colsText("showqtycols"));
            data = result.data;
            columns = result.columns == null ? new ArrayList<AbstractReportColumn>()
                    : new ArrayList<AbstractReportColumn>(result.columns);
        } else if (view.hasNonNull("dataPlugin")) {
            data = listQuery(view.get("dataPlugin").asText(), param);
            columns = viewColumns();
        } else {
            throw new IllegalStateException("form " + formId + " has neither a dataPlugin nor a reportConf");
        }
        CreateColumnEvent columnEvent = new CreateColumnEvent(this, columns);
        for (AbstractReportFormPlugin p : plugins) {
            p.afterCreateColumn(columnEvent);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        if (data != null) {
            String[] names = data.getRowMeta().getFieldNames();
            for (Row r : data) {
                DynamicObject row = new DynamicObject(formId);
                for (int i = 0; i < names.length; i++) {
                    row.set(names[i], r.get(i));
                }
                rows.add(row);
            }
        }
        for (AbstractReportFormPlugin p : plugins) {
            p.processRowData(GRID, rows, param);
        }
        for (AbstractReportFormPlugin p : plugins) {
            p.afterQuery(param);
        }
        print(columnEvent.getColumns(), rows);
    }

    private String colsText(String key) {
        FormModel.Field f = model.field(key);
        if (f == null) {
            return null;
        }
        Object v = model.getValue(key);
        return v == null ? "" : v.toString();
    }

    private DataSet listQuery(String className, ReportQueryParam param) {
        AbstractReportListDataPlugin plugin;
        try {
            plugin = (AbstractReportListDataPlugin) Class.forName(className).newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("form " + formId + ": cannot create data plug-in " + className, e);
        }
        try {
            return plugin.query(param, null);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t.getMessage() == null ? t.toString() : t.getMessage(), t);
        }
    }

    /** The grid columns the view file designs for a list report (fresh for every query). */
    private List<AbstractReportColumn> viewColumns() {
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (JsonNode c : view.path("columns")) {
            ReportColumn col = new ReportColumn();
            col.setFieldKey(c.path("key").asText());
            col.setCaption(new LocaleString(c.path("caption").asText(c.path("key").asText())));
            col.setHide(c.path("hide").asBoolean(false));
            col.setHyperlink(c.path("hyperlink").asBoolean(false));
            if (c.hasNonNull("fieldType")) {
                col.setFieldType(c.get("fieldType").asText());
            }
            columns.add(col);
        }
        return columns;
    }

    private void print(List<AbstractReportColumn> columns, DynamicObjectCollection rows) {
        List<ReportColumn> visible = new ArrayList<>();
        List<String> captions = new ArrayList<>();
        collect(columns, "", visible, captions);
        shownColumns = visible;
        shownRows = rows;
        out.println("columns: " + String.join("\t", captions));
        out.println("rows: " + rows.size());
        for (DynamicObject row : rows) {
            List<String> cells = new ArrayList<>();
            for (ReportColumn c : visible) {
                cells.add(format(cell(row, c.getFieldKey())));
            }
            out.println(String.join("\t", cells));
        }
    }

    private static void collect(List<AbstractReportColumn> columns, String prefix, List<ReportColumn> visible,
            List<String> captions) {
        for (AbstractReportColumn c : columns) {
            String caption = c.getCaption() != null && c.getCaption().getLocaleValue() != null
                    ? c.getCaption().getLocaleValue() : c.getFieldKey();
            if (c instanceof ReportColumnGroup) {
                collect(((ReportColumnGroup) c).getChildren(), prefix + caption + "/", visible, captions);
            } else if (c instanceof ReportColumn && !((ReportColumn) c).isHide()) {
                visible.add((ReportColumn) c);
                captions.add(prefix + caption);
            }
        }
    }

    private static Object cell(DynamicObject row, String key) {
        if (key == null) {
            return null;
        }
        Map<String, Object> values = row.getValues();
        if (values.containsKey(key)) {
            return values.get(key);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** A value as printed: BigDecimal plain without trailing zeros, Date yyyy-MM-dd, null empty. */
    static String format(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue()).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v instanceof DynamicObject) {
            return format(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    // ---------------------------------------------------------------- shown forms

    private void showPendingForms() {
        while (!shownForms.isEmpty()) {
            FormShowParameter p = shownForms.remove(0);
            if (p instanceof ReportShowParameter) {
                openNested((ReportShowParameter) p);
            } else {
                String id = p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
                out.println("(form " + id + " shown and closed)");
            }
        }
    }

    private void openNested(ReportShowParameter p) {
        if (p.getFormId() == null || p.getFormId().isEmpty()) {
            out.println("[error] no form id to show");
            return;
        }
        if (level >= MAX_NESTED_FORMS) {
            out.println("[error] too many nested forms");
            return;
        }
        if (p.getAppId() == null) {
            p.setAppId(showParameter.getAppId());
        }
        try {
            new FormHost(p.getFormId(), p, out, level + 1).open();
        } catch (RuntimeException | LinkageError | StackOverflowError e) {
            error(e);
        }
        out.println("== " + formId);
    }

    // ---------------------------------------------------------------- events from the model

    /** propertyChanged to every plug-in (called by the model when a value changes). */
    void fireChanged(String key, Object oldValue, Object newValue) {
        changeDepth++;
        try {
            if (changeDepth > MAX_CHANGE_DEPTH) {
                throw new IllegalStateException("propertyChanged of " + key + " does not settle");
            }
            PropertyChangedArgs args = new PropertyChangedArgs(property(key),
                    new ChangeData[]{new ChangeData(oldValue, newValue)});
            for (AbstractReportFormPlugin p : plugins) {
                p.propertyChanged(args);
            }
        } finally {
            changeDepth--;
        }
    }

    private static IDataEntityProperty property(String name) {
        return () -> name;
    }

    // ---------------------------------------------------------------- IFormView

    /** The query param of the running (else the last, else the preset) query: the one getQueryParam() returns. */
    public ReportQueryParam getQueryParam() {
        if (queryParam == null) {
            queryParam = presetParam() != null ? presetParam() : new ReportQueryParam();
        }
        return queryParam;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            if (c != null) {
                controls.put(key, c);
            }
        }
        return (T) c;
    }

    private Control createControl(String key) {
        FormModel.Field f = model.field(key);
        if (f != null) {
            if (f.isMulti()) {
                return new MulBasedataEdit(key);
            }
            if (f.isBasedata()) {
                return new BasedataEdit(key);
            }
            return "text".equals(f.type) ? new TextEdit(key) : new Control(key);
        }
        boolean listed = false;
        for (JsonNode c : view.path("controls")) {
            listed |= key.equals(c.asText());
        }
        if (FILTER.equals(key)) {
            return new ReportFilter(key, this::query);
        }
        if (GRID.equals(key)) {
            return new ReportList(key);
        }
        if (COMMON_FILTER.equals(key) && (listed || view.path("reportConf").asBoolean(false))) {
            return new FilterGrid(key, filterColumns());
        }
        return listed ? new Control(key) : null;
    }

    /** The common filter's columns: the big-table columns of the report configuration, else the view's columns. */
    private List<Map<String, Object>> filterColumns() {
        List<Map<String, Object>> cols = new ArrayList<>();
        JsonNode conf = readResource("reportconf/" + formId + ".json");
        if (conf != null) {
            for (JsonNode c : conf.path("columns")) {
                Map<String, Object> col = new LinkedHashMap<>();
                col.put("fieldName", c.path("col").asText());
                cols.add(col);
            }
        } else {
            for (JsonNode c : view.path("columns")) {
                Map<String, Object> col = new LinkedHashMap<>();
                col.put("fieldName", c.path("key").asText());
                cols.add(col);
            }
        }
        return cols;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }
        };
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            if (Boolean.TRUE.equals(enable)) {
                disabled.remove(key);
            } else {
                disabled.add(key);
            }
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            if (Boolean.TRUE.equals(visible)) {
                hidden.remove(key);
            } else {
                hidden.add(key);
            }
        }
    }

    /**
     * The message is printed as one line of output instead of appearing as a pop-up notification
     * as it would in the client.
     */
    @Override
    public void showTipNotification(String message) {
        out.println("[tip] " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        out.println("[error] " + message);
    }

    /**
     * Unlike the platform, which shows the form on the client, this only queues the parameter. A
     * queued report form opens as a nested host after the current step, and any other form is
     * printed as shown and closed. A plug-in's closed callback runs only for a list form opened by
     * a click step.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    /**
     * Empty here, so nothing is refreshed. In the platform this sends the model's current values
     * to the client.
     */
    @Override
    public void updateView() {
    }

    /**
     * Empty here as well, whereas the platform refreshes the named control on the client.
     */
    @Override
    public void updateView(String key) {
    }

    // ---------------------------------------------------------------- helpers

    private void guard(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException | LinkageError | StackOverflowError e) {
            error(e);
        }
    }

    private void error(Throwable e) {
        out.println("[error] " + (e.getMessage() != null ? e.getMessage() : e.toString()));
        e.printStackTrace();
    }

    private static String text(JsonNode node) {
        return node == null ? "null" : node.isTextual() ? node.asText() : node.toString();
    }

    private static JsonNode readResource(String path) {
        InputStream in = FormHost.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            return JSON.readTree(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + path + ": " + e.getMessage(), e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }
}
