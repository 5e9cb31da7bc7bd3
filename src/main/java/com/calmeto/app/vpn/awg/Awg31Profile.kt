package com.calmeto.app.vpn.awg

import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The constructor is private, so instances only come from parse and have passed every check.
 */
internal class Awg31Profile private constructor(
    val address:String, val endpointIp:String, val endpointPort:Int,
    val dns:List<String>, val mtu:Int, private val settings:String,
) {
    fun nativeSettings() = settings
    /**
     * Returns a fixed string so the private keys held in settings never show up in logs.
     */
    override fun toString() = "Awg31Profile(redacted)"
    companion object {
        fun parse(link:String):Awg31Profile = try {
            require(link.startsWith("awg31://") && link.length <= 16 * 1024); val raw = link.removePrefix("awg31://"); require(Regex("^[A-Za-z0-9_-]+$").matches(raw))
            // Restores the stripped '=' padding, e.g. a raw length of 10 gives (13)/4*4 = 12,
            // adding two '='.
            val encoded = raw.padEnd((raw.length + 3) / 4 * 4, '=')
            val obj = Json.parseToJsonElement(Base64.UrlSafe.decode(encoded).decodeToString()).jsonObject
            // Unknown keys are rejected, and a missing key makes getValue throw; only presharedKey
            // is optional.
            require(obj.keys.all { it in setOf("version","address","endpointIp","endpointPort","privateKey","serverPublicKey","presharedKey","headerProtectionKey","mtu","headerSizes","headerRanges","jmin","jmax","contentPaddingAddition","randomTrailers","dns","junkCount") })
            fun text(key:String) = obj.getValue(key).jsonPrimitive.content
            fun number(key:String) = obj.getValue(key).jsonPrimitive.int
            fun ip(value:String):String { val parts=value.split('.');require(parts.size==4&&parts.all{Regex("^(0|[1-9][0-9]{0,2})$").matches(it)&&it.toInt()in 0..255});require(parts.first().toInt()in 1..223&&parts.first()!="127");return value }
            // Needs 44 standard base64 characters ending in '=' that decode to 32 bytes, not all
            // zero, and returns 64 hex characters.
            fun key(name:String):String { val value=text(name);require(Regex("^[A-Za-z0-9+/]{43}=$").matches(value));val bytes=Base64.Default.decode(value);require(bytes.size==32&&bytes.any{it.toInt()!=0});return bytes.joinToString("") { "%02x".format(it) } }
            // && binds tighter than ||, so only a "172." host also needs its second octet in
            // 16..31.
            require(text("version")=="3.1"); val address=text("address"); require(address.endsWith("/32")); val host=ip(address.removeSuffix("/32")); require(host.startsWith("10.")||host.startsWith("192.168.")||host.startsWith("172.")&&host.split('.')[1].toInt()in 16..31)
            val endpoint=ip(text("endpointIp")); val port=number("endpointPort"); require(port in 1..65535); val dns=obj.getValue("dns").jsonArray.map{ip(it.jsonPrimitive.content)}; require(dns.size in 1..3)
            val mtu=number("mtu"); require(mtu in 1280..1420); val headers=obj.getValue("headerSizes").jsonArray.map{it.jsonPrimitive.int}; require(headers.size==4&&headers.all{it in 12..128})
            // each range is "start" or "start<sep>end"; the four ranges must not overlap
            val ranges=obj.getValue("headerRanges").jsonArray.map{val p=it.jsonPrimitive.content.split('-');require(p.size in 1..2);val v=p.map{it.toLong().also{n->require(n in 1..0xffff_ffffL)}};require(v.first()<=v.last());Pair(v.first(),v.last())};require(ranges.size==4&&(0 until 4).all{i->(0 until i).all{j->ranges[i].first>ranges[j].second||ranges[j].first>ranges[i].second}})
            // randomTrailers must be present and true.
            val junk=number("junkCount"); val jmin=number("jmin"); val jmax=number("jmax"); val padding=number("contentPaddingAddition"); require(junk in 0..16&&jmin in 0..1500&&jmax in jmin..1500&&padding in 0..256&&obj.getValue("randomTrailers").jsonPrimitive.boolean)
            val lines=mutableListOf("private_key=${key("privateKey")}","replace_peers=true","header_protection_key=${key("headerProtectionKey")}","content_padding_addition=$padding","random_trailers=true","jc=$junk","jmin=$jmin","jmax=$jmax")
            // A single-value range such as "5" is written as "h1=5-5".
            repeat(4){ lines += "s${it+1}=${headers[it]}"; lines += "h${it+1}=${ranges[it].first}-${ranges[it].second}" }
            lines += "public_key=${key("serverPublicKey")}"; obj["presharedKey"]?.let{lines += "preshared_key=${key("presharedKey")}"}
            lines += listOf("endpoint=$endpoint:$port","persistent_keepalive_interval=25","replace_allowed_ips=true","allowed_ip=0.0.0.0/0")
            // The settings text ends with a blank line.
            Awg31Profile(address,endpoint,port,dns,mtu,lines.joinToString("\n",postfix="\n\n"))
        } catch (_:Exception) { throw IllegalArgumentException("invalid_awg31_profile") }
    }
}
