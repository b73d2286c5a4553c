/*
 * Renders a Mustache template with the caller's map plus three helper lambdas, without HTML
 * escaping. In JSON mode the context is wrapped in JsonificatorContext and missing keys render as
 * null. Any null input or exception gives null.
 */
package fi.selbenix.common.analytics.http

import com.samskivert.mustache.Escapers
import com.samskivert.mustache.Mustache
import com.samskivert.mustache.Template
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import java.io.Writer

object HttpEventMustacheBodyRenderer {
   fun renderTemplate(templateString: String?, ec: Map<String, Any>?, asJson: Boolean = false): String? {
      if (ec == null || templateString == null) {
         return null
      }

      try {
         // The helpers go into a copy, so the caller's map is left unchanged, and any of its own
         // sha256, firstNonNull or jsonArray entries are replaced.
         val context: MutableMap<String, Any> = ec.toMutableMap()
         context["sha256"] = Mustache.Lambda { frag: Template.Fragment?, out: Writer? ->
            if (frag == null || out == null) {
               return@Lambda
            }
            val sha256Input = frag.execute()
            out.write(Helpers.sha256Hash(sha256Input))
         }
         context["firstNonNull"] = Mustache.Lambda { frag: Template.Fragment?, out: Writer? ->
            if (frag == null || out == null)
               return@Lambda
            val input = frag.execute()
            // The first piece that is not exactly "null" is written, so "null||abc" gives "abc",
            // an empty piece counts as a value, and all-null input gives "null".
            val arr = input.split("||")
            for (a in arr) {
               if (a != "null") {
                  out.write(a)
                  return@Lambda
               }
            }
            out.write("null")
         }
         context["jsonArray"] = Mustache.Lambda { frag: Template.Fragment?, out: Writer? ->
            if (frag == null || out == null) {
               return@Lambda
            }
            val input = frag.execute()
            // Empty or "null" content becomes "[]" so the output is still a JSON array.
            if (input == "null" || input == "") {
               out.write("[]");
            } else {
               out.write(input)
            }
         }

         // In JSON mode a missing key yields the literal null rather than an empty gap.
         val missingKeyPlaceholder = if (asJson) "null" else ""
         val finalContext = if (asJson) JsonificatorContext(context) else context
         val temp = Mustache
           .compiler()
           .withEscaper(Escapers.NONE)
           .defaultValue(missingKeyPlaceholder)
           .compile(templateString)

         return temp.execute(finalContext)
      } catch (e: Exception) {
         Log.error(e)
      }

      return null
   }
}
