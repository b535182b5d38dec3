/*
 * Runs rule scripts in Rhino. Each BookSource gets one cached scope that holds the string prelude
 * and that source's jsLib. eval lays a fresh per-call object over that scope, exposes the bindings
 * through toJs, runs the script and converts the result with fromJs. All Rhino work must run
 * inside use, which enters a Context on the current thread.
 */
package com.example.comic.legado

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import org.mozilla.javascript.ConsString
import org.mozilla.javascript.Context
import org.mozilla.javascript.ContextFactory
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeJavaObject
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined
import org.mozilla.javascript.WrapFactory
import java.util.Date
import java.util.WeakHashMap
import kotlin.math.abs

/**
 * JavaScript 执行器，基于 Mozilla Rhino（ES6 语言版本）。
 *
 * 每个书源共享一个作用域，其中加载公共脚本库，并给字符串补齐
 * `contains` / `equals` / `matches` 等方法。
 */
object JsEngine {

    /**
     * Helpers are added only where String.prototype lacks the name. matches anchors the pattern to
     * the whole string, so 'abc' matches 'a.c' but 'xabc' does not. replaceFirst changes only the
     * first hit.
     */
    private const val PRELUDE = """
        (function () {
          var add = function (name, fn) {
            if (!String.prototype[name]) {
              Object.defineProperty(String.prototype, name, { value: fn, writable: true, configurable: true });
            }
          };
          add('contains', function (s) { return this.indexOf(String(s)) >= 0; });
          add('equals', function (s) { return String(this) === String(s); });
          add('equalsIgnoreCase', function (s) { return String(this).toLowerCase() === String(s).toLowerCase(); });
          add('isEmpty', function () { return this.length === 0; });
          add('matches', function (r) { return new RegExp('^(?:' + r + ')$').test(String(this)); });
          add('replaceFirst', function (r, t) { return String(this).replace(new RegExp(r), t); });
        })();
    """

    private val factory = object : ContextFactory() {
        // 脚本可以像读写属性一样读写 Java 的 Map
        override fun hasFeature(cx: Context, featureIndex: Int): Boolean =
            featureIndex == Context.FEATURE_ENABLE_JAVA_MAP_ACCESS || super.hasFeature(cx, featureIndex)

        // 解释模式（不编译成字节码）
        override fun makeContext(): Context {
            val cx = super.makeContext()
            // Level -1 makes Rhino interpret scripts rather than generate JVM classes.
            cx.optimizationLevel = -1
            cx.languageVersion = Context.VERSION_ES6
            cx.wrapFactory = object : WrapFactory() {
                // With primitive wrapping off, Java strings and numbers reach scripts as JS
                // primitives, so the prelude methods and === work on them.
                init { isJavaPrimitiveWrap = false }
            }
            return cx
        }
    }

    /**
     * Weak keys let a scope be dropped once its source is no longer referenced.
     */
    private val shared = WeakHashMap<BookSource, ScriptableObject>()

    fun <T> use(block: (Context) -> T): T {
        val cx = factory.enterContext()
        try { return block(cx) } finally { Context.exit() }
    }

    private fun sharedScope(cx: Context, source: BookSource): ScriptableObject =
        synchronized(shared) {
            shared.getOrPut(source) {
                val scope = cx.initStandardObjects()
                // Prelude errors are ignored and jsLib errors are only logged. The scope is cached
                // either way, so jsLib is not re-run for that source.
                runCatching { cx.evaluateString(scope, PRELUDE, "prelude", 1, null) }
                if (source.jsLib.isNotBlank()) {
                    runCatching { cx.evaluateString(scope, source.jsLib, "jsLib", 1, null) }
                        .onFailure { Log.e("Legado", "公共脚本库加载出错：${it.message}") }
                }
                scope
            }
        }

    fun eval(source: BookSource, script: String, bindings: Map<String, Any?>): Any? =
        use { cx ->
            val shell = sharedScope(cx, source)
            val scope = cx.newObject(shell) as ScriptableObject
            scope.prototype = shell   // 继承但各自独占，脚本里写的全局变量不会串场
            scope.parentScope = null
            for ((k, v) in bindings) ScriptableObject.putProperty(scope, k, toJs(cx, scope, v))
            fromJs(cx.evaluateString(scope, script, "rule", 1, null))
        }

    /** Java 值 → JS 值 */
    fun toJs(cx: Context, scope: Scriptable, v: Any?): Any? = when (v) {
        // Maps are copied into new JS objects, so script edits don't reach the Kotlin map. Int,
        // Long and Float become Double. Other objects are wrapped so scripts can call their Java
        // methods.
        null -> null
        is Map<*, *> -> {
            val o = cx.newObject(scope)
            for ((k, value) in v) ScriptableObject.putProperty(o, k.toString(), toJs(cx, scope, value))
            o
        }
        is List<*> -> cx.newArray(scope, v.map { toJs(cx, scope, it) }.toTypedArray())
        is String, is Boolean, is Double, is Scriptable -> v
        is Int, is Long, is Float -> (v as Number).toDouble()
        else -> Context.javaToJS(v, scope)
    }

    /** JS 值 → Java 值 */
    fun fromJs(v: Any?): Any? = when (v) {
        // NativeJavaObject, NativeArray and NativeObject are Scriptable too, so they must be
        // tested before the generic case. That case yields a java.util.Date for a JS Date and a
        // string otherwise. Whole doubles under 1e15 become Long: 3.0 gives 3, while 2.5, 1e16 and
        // NaN stay Double.
        null, is Undefined -> null
        is ConsString -> v.toString()
        is CharSequence -> v.toString()
        is NativeJavaObject -> fromJs(v.unwrap())
        is NativeArray -> ArrayList<Any?>().also { list ->
            for (i in 0 until v.length) list.add(fromJs(v.get(i.toInt())))
        }
        is NativeObject -> LinkedHashMap<String, Any?>().also { map ->
            for (id in v.ids) map[id.toString()] = fromJs(ScriptableObject.getProperty(v, id.toString()))
        }
        is Double -> if (v % 1.0 == 0.0 && !v.isInfinite() && abs(v) < 1e15) v.toLong() else v
        is Scriptable -> if (v.className == "Date") Context.jsToJava(v, Date::class.java) else v.toString()
        else -> v
    }

    /** 结果转成字符串 */
    fun stringify(v: Any?): String = when (v) {
        // Maps and lists become JSON text, and null becomes an empty string.
        null -> ""
        is String -> v
        is Map<*, *> -> JSONObject(v).toString()
        is List<*> -> JSONArray(v).toString()
        else -> v.toString()
    }
}
