// Part of the stand-in servers (not a real service; see README): an HTTP server on 127.0.0.1 at a
// free port, handing every request to the stand-in's serve.
package com.ibm.spark.ingest.stubs

import java.net.{InetAddress, InetSocketAddress}

import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}

abstract class LoopbackServer {

  private val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, 0), 0)
  server.createContext("/", new HttpHandler {
    override def handle(exchange: HttpExchange): Unit = try serve(exchange) finally exchange.close()
  })

  protected def serve(exchange: HttpExchange): Unit

  def start(): this.type = { server.start(); this }

  def stop(): Unit = server.stop(0)

  /** Base address of the service. */
  def url: String = s"http://127.0.0.1:${server.getAddress.getPort}"
}
