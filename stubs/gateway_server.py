#!/usr/bin/env python3
"""Stand-in for the gateway web server (the maker's PHP API under <server>/api/), which can't be had here.

Plain Python 3 standard library, state in memory, every answer computed from what it received.
Serves HTTPS on 127.0.0.1:443 as https://localhost/ with the self-signed certificate beside it.
Its own calls: POST /stub/pair-code gives a fresh code, POST /stub/messages queues a message for the
newest device, GET /stub/state shows what it holds.
"""
import json
import os
import re
import secrets
import ssl
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

lock = threading.Lock()
codes = {}       # pair code -> time issued
devices = {}     # device id -> {uuid, name, token, heartbeat}
tokens = {}      # token -> device id
messages = {}    # message id -> {device, phone, message, subscription_id, handed, attempt, parts}
inbox = []


class Failure(Exception):
    def __init__(self, status, code):
        super().__init__(code)
        self.status, self.code = status, code


def message_status(parts):
    statuses = [part.get("status", "PENDING") for part in parts]
    if statuses and all(s == "DELIVERED" for s in statuses):
        return "DELIVERED"
    if any(s in ("FAILED", "DELIVERY_FAILED") for s in statuses):
        return "FAILED"
    if statuses and all(s in ("SENT", "DELIVERED") for s in statuses):
        return "SENT"
    return "PENDING"


def register(body):
    issued = codes.pop(str(body.get("pair_code")), None)
    if issued is None or time.time() - issued > 600:
        raise Failure(422, "PAIR_CODE_INVALID_OR_EXPIRED")
    device_id = next((i for i, d in devices.items() if d["uuid"] == body.get("device_uuid")), len(devices) + 1)
    old = devices.get(device_id)
    if old:
        tokens.pop(old["token"], None)
    token = secrets.token_hex(32)
    devices[device_id] = {"uuid": body.get("device_uuid"), "token": token, "heartbeat": None,
                          "name": f"{body.get('brand', '')} {body.get('model', '')}".strip()}
    tokens[token] = device_id
    return {"device_id": device_id, "device_token": token}


def device_call(path, device_id, body):
    device = devices[device_id]
    if path == "device.php":
        sims = (device["heartbeat"] or {}).get("sims", [])
        return {"device": {"id": device_id, "name": device["name"], "operation_mode": "ACTIVE", "sims": sims}}
    if path == "heartbeat.php":
        device["heartbeat"] = body
        return {}
    queued = [m for m in messages.values() if m["device"] == device_id and not m["handed"]]
    if path == "poll.php":
        return {"pending": len(queued)}
    if path == "jobs.php":
        for m in queued:
            m["handed"] = True
        return {"jobs": [{"id": m["id"], "phone": m["phone"], "message": m["message"],
                          "subscription_id": m["subscription_id"]} for m in queued]}
    if path == "inbox.php":
        inbox.append(dict(body, device=device_id))
        return {}
    m = messages.get(body.get("message_id"))
    if m is None or m["device"] != device_id:
        raise Failure(404, "MESSAGE_NOT_FOUND")
    if path == "attempt.php":
        m["attempt"] = secrets.token_hex(16)
        m["parts"] = [{} for _ in range(int(body.get("parts", 1)))]
        return {"message_id": m["id"], "attempt_token": m["attempt"]}
    if path == "result.php":
        if body.get("attempt_token") != m["attempt"]:
            raise Failure(409, "ATTEMPT_MISMATCH")
        index = int(body.get("part_index", 0))
        if not 0 <= index < len(m["parts"]):
            raise Failure(422, "PART_INVALID")
        m["parts"][index] = {k: body.get(k) for k in ("status", "error_code", "raw_error_code")}
        return {"message_id": m["id"], "status": message_status(m["parts"])}
    raise Failure(404, "NOT_FOUND")


def stub_call(path, body):
    if path == "pair-code":
        code = f"{secrets.randbelow(1000000):06d}"
        codes[code] = time.time()
        return {"pair_code": code}
    if path == "messages":
        message_id = len(messages) + 1
        messages[message_id] = {"id": message_id, "device": max(devices, default=0),
                                "phone": body["phone"], "message": body["message"],
                                "subscription_id": body.get("subscription_id", -1),
                                "handed": False, "attempt": None, "parts": []}
        return {"id": message_id}
    if path == "state":
        return {"devices": {i: {k: v for k, v in d.items() if k != "token"} for i, d in devices.items()},
                "messages": [dict(m, status=message_status(m["parts"])) for m in messages.values()],
                "inbox": inbox}
    raise Failure(404, "NOT_FOUND")


class Handler(BaseHTTPRequestHandler):
    def answer(self):
        try:
            length = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(length) or b"{}") if length else {}
            match = re.fullmatch(r"/(api|stub)/([a-z-]+(?:\.php)?)", self.path.split("?")[0])
            if not match:
                raise Failure(404, "NOT_FOUND")
            area, path = match.groups()
            with lock:
                if area == "stub":
                    result = stub_call(path, body)
                elif path == "register.php":
                    result = register(body)
                else:
                    auth = self.headers.get("Authorization", "")
                    device_id = tokens.get(auth[7:]) if auth.startswith("Bearer ") else None
                    if device_id is None:
                        raise Failure(401, "UNAUTHORIZED")
                    result = device_call(path, device_id, body)
            status, reply = 200, dict(result, success=True)
        except Failure as failure:
            status, reply = failure.status, {"success": False, "error": failure.code}
        except (ValueError, KeyError, TypeError):
            status, reply = 400, {"success": False, "error": "BAD_REQUEST"}
        data = json.dumps(reply).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = answer

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(os.path.dirname(os.path.abspath(__file__)), "localhost.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("gateway stand-in on https://localhost/", flush=True)
    server.serve_forever()
